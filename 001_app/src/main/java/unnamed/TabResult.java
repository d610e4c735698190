package unnamed;

import browser.tab.Tab;

import java.util.List;

/**
 * The tabs that a session restore will open.
 */
public class TabResult {
    private final List<Tab> value;

    public TabResult(List<Tab> value) {
        this.value = value;
    }

    public List<Tab> getValue() {
        return value;
    }
}
