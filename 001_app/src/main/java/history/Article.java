/*
 * Mutable holder for a visited page's title, URL and updatedAt time. Fields stay null or zero
 * until their setters are called.
 */
package history;

/** A visited page. */
public class Article {
    private String title;
    private String url;
    private long updatedAt;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
