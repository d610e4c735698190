/*
 * Holds one suggestion row: title, URL, an integer type and an integer source, with factory
 * methods that fix the type code.
 */
package app.suggest;

public class SearchSuggestion {
    public String title;
    public String url;
    public int type;
    public int source;

    public static SearchSuggestion createSearch(String title) {
        return new SearchSuggestion(0, title, null, 0x10);
    }

    public static SearchSuggestion createWithSource(int source, String url, String title) {
        return new SearchSuggestion(source, title, url, 0x04);
    }

    public static SearchSuggestion create(String url, String title, int type) {
        return new SearchSuggestion(0, title, url, type);
    }

    public SearchSuggestion(int source, String title, String url, int type) {
        this.source = source;
        this.title = title;
        this.url = url;
        this.type = type;
    }

    public int getSource() {
        return source;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Prefers the URL and falls back to the title when the URL is null or empty.
     */
    public String getDisplayText() {
        return (url != null && !url.isEmpty()) ? url : title;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        // The source field is not part of this text.
        return "SearchSuggestion{"
                + "title='" + title + '\''
                + ", url='" + url + '\''
                + ", type=" + type
                + '}';
    }
}
