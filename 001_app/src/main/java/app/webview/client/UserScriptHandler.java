/*
 * Watches page loads for UserScriptListener: an http or https URL ending in ".user.js" is reported
 * as a found script, and each started or committed page is classed by UserScriptMatcher as allowed
 * or not.
 */
package app.webview.client;

import android.graphics.Bitmap;
import android.webkit.WebView;

import app.userscript.UserScriptMatcher;
import app.webclient.WebClientBase;

public class UserScriptHandler extends WebClientBase {
    public final UserScriptListener listener;

    public UserScriptHandler(UserScriptListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        if (UserScriptMatcher.matches(view.getContext(), url))
            listener.onAllowedPage(view);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // A null or empty URL reports nothing, and a found .user.js URL still gets the allowed or
        // not-allowed call afterwards.
        if (url != null && !url.isEmpty()) {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                if (url.endsWith(".user.js"))
                    listener.onUserScriptFound(url);
            }

            // Unlike onPageCommitVisible, a start also reports pages that fail the match.
            if (!UserScriptMatcher.matches(view.getContext(), url))
                listener.onNotUserScript(view);
            else
                listener.onAllowedPage(view);
        }
    }

    public interface UserScriptListener {
        void onAllowedPage(WebView view);

        void onNotUserScript(WebView view);

        void onUserScriptFound(String url);
    }
}
