/*
 * Both methods return the same Toutiao prefix. An empty setting gives the default, an http(s) URL
 * replaces the prefix, and any other value is inserted as raw query text before keyword=.
 */
package search;

import app.features.SettingsProvider;
import app.url.UrlHelper;

public class ToutiaoSearch implements SearchEngine {

    @Override
    public String getQueryUrl() {
        return getUrl();
    }

    @Override
    public String getName() {
        return "toutiao";
    }

    @Override
    public String getUrl() {
        String params = SettingsProvider.getSettings().getTt();
        if (params == null || params.isEmpty()) {
            return "https://so.toutiao.com/search?keyword=";
        } else if (UrlHelper.instance.isHttpOrHttps(params)) {
            return params;
        }
        return "https://so.toutiao.com/search?" + params + "&keyword=";
    }
}
