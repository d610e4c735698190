/*
 * An immutable record of one closed tab, built by the closed-tabs repository from a new tab or a
 * table row.
 */
package tabs;

/**
 * A closed tab: its page and when it was closed.
 */
public class TabItem {
    private final String id;
    private final String url;
    private final String title;
    /**
     * Milliseconds since the epoch from System.currentTimeMillis; lists are sorted newest first on
     * it.
     */
    private final long closedTime;

    public TabItem(String id, String url, String title, long closedTime) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.closedTime = closedTime;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public long getClosedTime() {
        return closedTime;
    }
}
