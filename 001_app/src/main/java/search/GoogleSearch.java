/*
 * Both methods return the same Google prefix. An empty setting gives the default, an http(s) URL
 * replaces the prefix, and any other value is inserted as raw query text before q=.
 */
package search;

import app.features.SettingsProvider;
import app.url.UrlHelper;

public class GoogleSearch implements SearchEngine {

    @Override
    public String getQueryUrl() {
        return getUrl();
    }

    @Override
    public String getName() {
        return "google";
    }

    @Override
    public String getUrl() {
        String params = SettingsProvider.getSettings().getGg();
        if (params == null || params.isEmpty()) {
            return "https://www.google.com/search?q=";
        } else if (UrlHelper.instance.isHttpOrHttps(params)) {
            return params;
        }
        return "https://www.google.com/search?" + params + "&q=";
    }
}
