/*
 * Builds Baidu prefixes that a query is appended to: a desktop one for getQueryUrl and a mobile
 * one for getUrl. Both read the same setting. A null or empty setting gives the plain prefix, a
 * full http(s) URL replaces the prefix, and any other value becomes the from parameter.
 */
package search;

import app.features.SettingsProvider;
import app.url.UrlHelper;

public class BaiduSearch implements SearchEngine {

    @Override
    public String getQueryUrl() {
        String params = SettingsProvider.getSettings().getBd();
        if (params == null || params.isEmpty()) {
            return "https://www.baidu.com/s?ie=utf-8&word=";
        } else if (UrlHelper.instance.isHttpOrHttps(params)) {
            return params;
        }
        return "https://www.baidu.com/s?ie=utf-8&from=" + params + "&word=";
    }

    @Override
    public String getName() {
        return "baidu";
    }

    @Override
    public String getUrl() {
        String params = SettingsProvider.getSettings().getBd();
        if (params == null || params.isEmpty()) {
            return "https://m.baidu.com/s?word=";
        } else if (UrlHelper.instance.isHttpOrHttps(params)) {
            return params;
        }
        return "https://m.baidu.com/s?from=" + params + "&word=";
    }
}
