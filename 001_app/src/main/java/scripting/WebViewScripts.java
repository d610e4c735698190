package scripting;

import android.webkit.WebView;

/**
 * Runs a script in a page; a null script does nothing.
 */
public final class WebViewScripts {
    private WebViewScripts() {
    }

    public static void evaluate(WebView webView, String script) {
        if (script != null) {
            webView.evaluateJavascript(script, null);
        }
    }
}
