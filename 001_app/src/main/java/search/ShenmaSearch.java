/*
 * Both methods return the same Shenma prefix. An empty setting gives the default, an http(s) URL
 * replaces the prefix, and any other value becomes the from parameter.
 */
package search;

import app.features.SettingsProvider;
import app.url.UrlHelper;

public class ShenmaSearch implements SearchEngine {

    @Override
    public String getQueryUrl() {
        return getUrl();
    }

    @Override
    public String getName() {
        return "shenma";
    }

    @Override
    public String getUrl() {
        String params = SettingsProvider.getSettings().getSm();
        if (params == null || params.isEmpty()) {
            return "https://yz.m.sm.cn/s?q=";
        } else if (UrlHelper.instance.isHttpOrHttps(params)) {
            return params;
        }
        return "https://yz.m.sm.cn/s?from=" + params + "&q=";
    }
}
