package unnamed;

import app.tabs.session.TabState;
import app.tabs.session.TabStateSource;

import browser.tab.BundleTab;
import browser.tab.Tab;

import java.util.ArrayList;
import java.util.List;

/**
 * The open tabs and the current one. The session is saved through the storage and read back into
 * the pending state, which restorePending turns into open tabs.
 */
public class TabManager {
    /**
     * Told when the tab list or the current tab changes.
     */
    public interface Listener {
        void onTabsChanged();
    }

    private final TabStateSource source;
    private final Storage storage = new Storage();
    private final List<Tab> tabs = new ArrayList<>();
    private int current = -1;
    private volatile TabState pending;
    /**
     * Set by the first save: from then on the saved session is this manager's own open tabs.
     */
    private boolean saved;
    private Listener listener;

    public TabManager(TabStateSource source) {
        this.source = source;
    }

    public Storage storage() {
        return storage;
    }

    public TabStateSource source() {
        return source;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public List<Tab> getTabs() {
        return tabs;
    }

    public int getCurrentIndex() {
        return current;
    }

    public Tab getCurrent() {
        return current >= 0 && current < tabs.size() ? tabs.get(current) : null;
    }

    /**
     * Opens a new tab after the current one and makes it current.
     */
    public BundleTab open(String url) {
        var tab = BundleTab.of(url, null);
        current = tabs.isEmpty() ? 0 : current + 1;
        tabs.add(current, tab);
        notifyChanged();
        return tab;
    }

    /**
     * Adds tabs at the end; index (within the added ones) becomes current when no tab was open.
     */
    public void addTabs(List<Tab> added, int index) {
        if (added == null || added.isEmpty()) {
            return;
        }
        boolean wasEmpty = tabs.isEmpty();
        int start = tabs.size();
        tabs.addAll(added);
        if (wasEmpty) {
            current = start + Math.min(added.size() - 1, Math.max(index, 0));
        }
        notifyChanged();
    }

    /**
     * Closes the current tab and returns it; the tab after it, or else the last one, becomes
     * current.
     */
    public Tab closeCurrent() {
        var tab = getCurrent();
        if (tab != null) {
            tabs.remove(current);
            current = Math.min(current, tabs.size() - 1);
            notifyChanged();
        }
        return tab;
    }

    /**
     * Restores the saved session only into a manager that holds none of its tabs, so a start in a
     * running process keeps the open tabs as they are; a VIEW intent's tab, opened before the
     * session is read back, doesn't stop a cold start's restore.
     */
    public void restorePending() {
        var state = pending;
        pending = null;
        if (state != null && !state.isEmpty() && !saved) {
            addTabs(state.getTabs(), state.getIndex());
        }
    }

    /**
     * Writes the open tabs to the session files; with no tab open the files are removed.
     */
    public boolean save() {
        saved = true;
        return source.save(new TabState(new ArrayList<>(tabs), Math.max(current, 0)));
    }

    private void notifyChanged() {
        if (listener != null) {
            listener.onTabsChanged();
        }
    }

    /**
     * The saved session: prepare reads it (on a background thread), hasPending tells if it holds
     * tabs to restore.
     */
    public class Storage {
        public void prepare() {
            pending = source.exists() ? source.load() : null;
        }

        public boolean hasPending() {
            var state = pending;
            return state != null && !state.isEmpty();
        }
    }
}
