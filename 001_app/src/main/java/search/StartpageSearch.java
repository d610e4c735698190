/*
 * Fixed Startpage prefix returned by both URL methods; no setting is consulted.
 */
package search;

public class StartpageSearch implements SearchEngine {

    @Override
    public String getQueryUrl() {

        return getUrl();
    }

    @Override
    public String getName() {
        return "startpage";
    }

    @Override
    public String getUrl() {
        return "https://startpage.com/do/search?query=";
    }
}
