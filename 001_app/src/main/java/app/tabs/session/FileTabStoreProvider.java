/*
 * Dagger factory that builds a new FileTabStore from the injected AppFiles on every get call, so
 * each call runs the constructor's directory checks again.
 */
package app.tabs.session;

import app.AppFiles;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FileTabStoreProvider implements Factory<FileTabStore> {

    public final Provider<AppFiles> delegateProvider;

    public FileTabStoreProvider(Provider<AppFiles> delegateProvider) {
        this.delegateProvider = delegateProvider;
    }

    public static FileTabStoreProvider create(Provider<AppFiles> delegateProvider) {
        return new FileTabStoreProvider(delegateProvider);
    }

    /**
     * Builds a store from an existing AppFiles without a provider.
     */
    public static FileTabStore create(AppFiles db) {
        return new FileTabStore(db);
    }

    @Override
    public FileTabStore get() {
        return create(delegateProvider.get());
    }
}
