package history;

/**
 * A listed file: its title and address, how many entries it holds, when it was last seen and the
 * image of its row.
 */
public class FileRecord {
    private String title;
    private String url;
    private int pageCount;
    private long lastViewedTime;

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

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public long getLastViewedTime() {
        return lastViewedTime;
    }

    public void setLastViewedTime(long lastViewedTime) {
        this.lastViewedTime = lastViewedTime;
    }

    public Object getThumbnail() {
        return null;
    }
}
