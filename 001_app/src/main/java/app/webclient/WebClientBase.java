package app.webclient;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import unnamed.BrowserWebView;

/**
 * A part of the page's WebView clients: the browser forwards the WebViewClient and
 * WebChromeClient callbacks to it. A true return means the part has handled the callback.
 */
public class WebClientBase {
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public void onPageCommitVisible(WebView view, String url) {
    }

    public boolean onReceivedSslError(BrowserWebView view, SslErrorHandler handler, SslError error) {
        return false;
    }

    public boolean onShowFileChooser(BrowserWebView view, ValueCallback filePathCallback, FileChooserParams params) {
        return false;
    }

    public boolean openFileChooser(ValueCallback uploadFile, String acceptType, String capture) {
        return false;
    }
}
