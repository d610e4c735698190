/*
 * Adapts a TabStore to the TabStateSource interface by forwarding load, exists and save unchanged
 * to the wrapped store.
 */
package app.tabs.session;

public class DelegatingTabStore implements TabStateSource {
    public final TabStore delegate;

    public DelegatingTabStore(TabStore delegate) {
        this.delegate = delegate;
    }

    @Override
    public TabState load() {
        return delegate.load();
    }

    @Override
    public boolean exists() {
        return delegate.exists();
    }

    @Override
    public boolean save(TabState state) {
        return delegate.save(state);
    }
}
