/*
 * Both methods return the same Bing prefix. An empty setting gives the default, an http(s) URL
 * replaces the prefix, and any other value is inserted as raw query text before q=.
 */
package search;

import app.features.SettingsProvider;
import app.url.UrlHelper;

public class BingSearch implements SearchEngine {

    @Override
    public String getQueryUrl() {

        return getUrl();
    }

    @Override
    public String getName() {
        return "bing";
    }

    @Override
    public String getUrl() {
        String params = SettingsProvider.getSettings().getBn();
        if (params == null || params.isEmpty()) {
            return "https://www.bing.com/search?q=";
        } else if (UrlHelper.instance.isHttpOrHttps(params)) {
            return params;
        }
        return "https://www.bing.com/search?" + params + "&q=";
    }
}
