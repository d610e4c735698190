/*
 * Wraps a caller-supplied URL that both URL methods return unchanged. The name is always
 * "unknown".
 */
package search;

public class CustomSearch implements SearchEngine {

    public final String url;

    public CustomSearch(String url) {
        this.url = url;
    }

    @Override
    public String getQueryUrl() {
        return getUrl();
    }

    @Override
    public String getName() {
        return "unknown";
    }

    @Override
    public String getUrl() {
        return url;
    }
}
