/*
 * Dagger factory that builds a new DownloadList on every get call. It casts the object from
 * DatabaseHolderProvider to DownloadSource, so that provider must supply one or a
 * ClassCastException is thrown.
 */
package download;

import provider.DatabaseHolderProvider;

import dagger.internal.Factory;

public final class DownloadListProvider implements Factory<DownloadList> {
    public final DatabaseHolderProvider provider;

    public DownloadListProvider(DatabaseHolderProvider databaseHolderProvider) {
        this.provider = databaseHolderProvider;
    }

    @Override
    public DownloadList get() {
        return newInstance((DownloadSource) provider.get());
    }

    public static DownloadListProvider create(DatabaseHolderProvider databaseHolderProvider) {
        return new DownloadListProvider(databaseHolderProvider);
    }

    public static DownloadList newInstance(DownloadSource downloadSource) {
        return new DownloadList(downloadSource);
    }
}
