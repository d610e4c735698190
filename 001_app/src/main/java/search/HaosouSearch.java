package search;

import app.features.SettingsProvider;
import app.url.UrlHelper;

public class HaosouSearch implements SearchEngine {

    @Override
    public String getQueryUrl() {
        String params = SettingsProvider.getSettings().getHs();
        if (params == null || params.isEmpty()) {
            return "https://www.so.com/s?q=";
        } else if (UrlHelper.instance.isHttpOrHttps(params)) {
            return params;
        }
        return "https://m.so.com/s?" + params + "&q=";
    }

    @Override
    public String getName() {
        return "haosou";
    }

    @Override
    public String getUrl() {
        String params = SettingsProvider.getSettings().getHs();
        if (params == null || params.isEmpty()) {
            return "https://m.so.com/s?q=";
        } else if (UrlHelper.instance.isHttpOrHttps(params)) {
            return params;
        }
        // Example: "src=x" gives m.so.com/s?src=x&q=.
        return "https://m.so.com/s?" + params + "&q=";
    }
}
