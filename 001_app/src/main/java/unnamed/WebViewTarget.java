/*
 * Holds one WebView and runs script text in it, passing the string result to the callback.
 */
package unnamed;

import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * The page a script runs in.
 */
public class WebViewTarget {
    public final WebView webView;

    public WebViewTarget(WebView webView) {
        this.webView = webView;
    }

    public void evaluate(String script, ValueCallback<String> callback) {
        webView.evaluateJavascript(script, callback);
    }
}
