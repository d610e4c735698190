package browser.url;

import java.util.Collections;
import java.util.List;

import app.url.UrlHelper;

/**
 * Completes typed text that is itself an address into the URL that would be opened.
 */
public abstract class UrlCompleter {

    public static List<String> complete(String text) {
        if (!UrlHelper.instance.isValidUrl(text)) return Collections.emptyList();
        return Collections.singletonList(UrlHelper.instance.normalizeUrl(text, null));
    }

    // The host names the completion; "" when the URL has none
    public static String titleOf(String url) {
        return UrlHelper.instance.getHostname(url);
    }
}
