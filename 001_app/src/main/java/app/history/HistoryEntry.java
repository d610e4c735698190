/*
 * Holds the title and url of one visited page, both readable as fields or through getters.
 */
package app.history;

/**
 * One visited page.
 */
public class HistoryEntry {
    public final String title;
    public final String url;

    public HistoryEntry(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
