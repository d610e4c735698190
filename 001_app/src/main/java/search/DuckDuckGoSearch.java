/*
 * Fixed DuckDuckGo prefix, the same for both URL methods; no setting is read.
 */
package search;

public class DuckDuckGoSearch implements SearchEngine {

    @Override
    public String getQueryUrl() {
        return getUrl();
    }

    @Override
    public String getName() {
        return "duckduckgo";
    }

    @Override
    public String getUrl() {
        return "https://duckduckgo.com/?q=";
    }
}
