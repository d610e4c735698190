/*
 * Both methods return the same Yahoo prefix. An empty setting gives the default, an http(s) URL
 * replaces the prefix, and any other value is inserted as raw query text before p=.
 */
package search;

import app.features.SettingsProvider;
import app.url.UrlHelper;

public class YahooSearch implements SearchEngine {

    @Override
    public String getQueryUrl() {
        return getUrl();
    }

    @Override
    public String getName() {
        return "yahoo";
    }

    @Override
    public String getUrl() {
        String params = SettingsProvider.getSettings().getYh();
        if (params == null || params.isEmpty()) {
            return "https://search.yahoo.com/search?p=";
        } else if (UrlHelper.instance.isHttpOrHttps(params)) {
            return params;
        }
        return "https://search.yahoo.com/search?" + params + "&p=";
    }
}
