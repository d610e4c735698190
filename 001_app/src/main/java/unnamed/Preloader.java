package unnamed;

import android.content.Context;
import android.webkit.WebSettings;

import logging.Logger;

/**
 * Warms up the WebView provider off the main thread, so the first page opens faster.
 */
public final class Preloader {
    private Preloader() {
    }

    public static void preload(Context context) {
        try {
            WebSettings.getDefaultUserAgent(context);
        } catch (RuntimeException e) {
            Logger.warn(e);
        }
    }
}
