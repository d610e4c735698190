package app.tabs.session;

import browser.tab.Tab;

import java.util.List;

public class TabState {
    public List<Tab> tabs;
    /**
     * Not range-checked here; FileTabStore clamps it to the tab list.
     */
    public int index;

    public TabState() {
        this(null, 0);
    }

    public TabState(List<Tab> tabs, int index) {
        this.tabs = tabs;
        this.index = index;
    }

    // Gets the currently active tab list.

    public List<Tab> getTabs() {
        return tabs;
    }

    // Gets the currently active tab index.

    public int getIndex() {
        return index;
    }

    /**
     * A null list and an empty list both count as empty, and FileTabStore.save then deletes its
     * files.
     */
    public boolean isEmpty() {
        return tabs == null || tabs.isEmpty();
    }

    // Sets the tab data.

    public void setTabs(List<Tab> tabs) {
        this.tabs = tabs;
    }

    // Sets the currently active tab index.

    public void setIndex(int index) {
        this.index = index;
    }
}
