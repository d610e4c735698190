package app.webclient;

import android.graphics.Bitmap;
import android.webkit.WebView;

/**
 * A part of the browser's WebViewClient: BrowserFragment's client hands each page event on to
 * its parts.
 */
public class WebClientBase {
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public void onPageCommitVisible(WebView view, String url) {
    }
}
