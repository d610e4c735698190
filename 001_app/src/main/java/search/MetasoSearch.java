/*
 * Both methods return the same Metaso prefix. An empty setting gives the default, an http(s) URL
 * replaces the prefix, and any other value is inserted as raw query text before q=.
 */
package search;

import app.features.SettingsProvider;
import app.url.UrlHelper;

public class MetasoSearch implements SearchEngine {

    @Override
    public String getQueryUrl() {
        return getUrl();
    }

    @Override
    public String getName() {
        return "metaso";
    }

    @Override
    public String getUrl() {
        String params = SettingsProvider.getSettings().getMt();
        if (params == null || params.isEmpty()) {
            return "https://metaso.cn/?q=";
        } else if (UrlHelper.instance.isHttpOrHttps(params)) {
            return params;
        }
        return "https://metaso.cn/?" + params + "&q=";
    }
}
