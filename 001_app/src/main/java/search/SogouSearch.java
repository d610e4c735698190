package search;

import app.features.SettingsProvider;
import app.url.UrlHelper;

public class SogouSearch implements SearchEngine {

    @Override
    public String getQueryUrl() {
        String params = SettingsProvider.getSettings().getSg();
        // Only the empty case gives the desktop URL. Otherwise the mobile template or the user's
        // http(s) URL from getUrl is reused.
        if (params == null || params.isEmpty()) {
            return "https://www.sogou.com/web?query=";
        }

        return getUrl();
    }

    @Override
    public String getName() {
        return "sougou";
    }

    @Override
    public String getUrl() {
        String params = SettingsProvider.getSettings().getSg();
        if (params == null || params.isEmpty()) {
            return "https://wap.sogou.com/web/sl?keyword=";
        } else if (UrlHelper.instance.isHttpOrHttps(params)) {
            return params;
        }
        // Params become a bid suffix, e.g. "abc" gives bid=sogou-mobb-abc&keyword=.
        return "https://wap.sogou.com/web/sl?bid=sogou-mobb-" + params + "&keyword=";
    }
}
