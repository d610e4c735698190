/*
 * Dagger factory that builds a new DelegatingTabStore on every get call, wrapping whatever
 * TabStore the injected provider supplies at that moment; nothing is cached.
 */
package app.tabs.session;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DelegatingTabStoreProvider implements Factory<DelegatingTabStore> {

    public final Provider<TabStore> delegateProvider;

    public DelegatingTabStoreProvider(Provider<TabStore> delegateProvider) {
        this.delegateProvider = delegateProvider;
    }

    public static DelegatingTabStoreProvider create(Provider<TabStore> delegateProvider) {
        return new DelegatingTabStoreProvider(delegateProvider);
    }

    /**
     * Builds the store straight from an existing TabStore, without a provider.
     */
    public static DelegatingTabStore create(TabStore delegate) {
        return new DelegatingTabStore(delegate);
    }

    @Override
    public DelegatingTabStore get() {
        return create(delegateProvider.get());
    }
}
