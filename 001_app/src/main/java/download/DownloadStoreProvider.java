/*
 * Dagger factory that builds a new DownloadStore on every get call. It casts the object from
 * DatabaseHolderProvider to Context, so that provider must supply one or a ClassCastException is
 * thrown.
 */
package download;

import android.content.Context;

import provider.DatabaseHolderProvider;

import dagger.internal.Factory;

public final class DownloadStoreProvider implements Factory<DownloadStore> {
    public final DatabaseHolderProvider provider;

    public DownloadStoreProvider(DatabaseHolderProvider databaseHolderProvider) {
        this.provider = databaseHolderProvider;
    }

    @Override
    public DownloadStore get() {
        return newInstance((Context) provider.get());
    }

    public static DownloadStoreProvider create(DatabaseHolderProvider databaseHolderProvider) {
        return new DownloadStoreProvider(databaseHolderProvider);
    }

    public static DownloadStore newInstance(Context context) {
        return new DownloadStore(context);
    }
}
