package unnamed;

import android.util.Patterns;
import android.webkit.URLUtil;

/**
 * Checks a link typed into the add-download dialog.
 */
public final class UrlChecker {
    public static final UrlChecker INSTANCE = new UrlChecker();

    private UrlChecker() {
    }

    public boolean isUrl(String url) {
        return url != null && Patterns.WEB_URL.matcher(url).matches();
    }

    public boolean isDownloadable(String url) {
        return URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url);
    }
}
