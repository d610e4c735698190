package mark.via.browser;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptExecutionException;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import mark.via.R;

import unnamed.ScriptCallback;

/**
 * Handles on a page's frames for running scripts. This WebView offers no per-frame scripting, so
 * a page has one handle, its top frame, and scripts run there.
 */
public final class TabUtils {
    private TabUtils() {
    }

    public static Frames from(WebView webView) {
        return new Frames(webView);
    }

    /**
     * Whether scripts go to single frames; false here, so callers use the top frame.
     */
    public static boolean useTabScript() {
        return false;
    }

    public static boolean isSameOrigin(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        Uri x = Uri.parse(a);
        Uri y = Uri.parse(b);
        return Objects.equals(x.getScheme(), y.getScheme()) && Objects.equals(x.getHost(), y.getHost())
                && x.getPort() == y.getPort();
    }

    public static final class Frames {
        private final WebView webView;

        Frames(WebView webView) {
            this.webView = webView;
        }

        public List<TabInfo> getFrames() {
            var url = webView.getUrl();
            return url == null ? Collections.emptyList() : Collections.singletonList(topFrame(webView, url));
        }
    }

    /**
     * The handle of the page the WebView shows, kept in the view's tag: one object a page, so
     * what is keyed by a frame's reference (video sessions) matches across the page's messages.
     */
    public static TabInfo topFrame(WebView webView, String url) {
        var frame = (TabInfo) webView.getTag(R.id.top_frame);
        if (frame == null || !frame.url.equals(Uri.parse(url))) {
            frame = new TabInfo(webView, Uri.parse(url));
            webView.setTag(R.id.top_frame, frame);
        }
        return frame;
    }

    public static final class TabInfo {
        private static final String ERROR = "{\"viaScriptError\":";

        public final Uri url;
        private final WebView webView;

        public TabInfo(WebView webView, Uri url) {
            this.webView = webView;
            this.url = url;
        }

        public WebView getWebView() {
            return webView;
        }

        /**
         * A script that throws evaluates to {"viaScriptError":message}, which reaches the callback
         * as the JavaScriptExecutionException that a frame's script reports.
         */
        public void evaluateScript(String script, ScriptCallback callback) {
            webView.evaluateJavascript("try{\n" + script + "\n}catch(e){({viaScriptError:String(e)})}", value -> {
                if (callback == null) {
                    return;
                }
                if (value != null && value.startsWith(ERROR)) {
                    callback.onError(new JavaScriptExecutionException(JavaScriptExecutionException.ERROR_GENERIC, value));
                } else {
                    callback.onResult(value);
                }
            });
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof TabInfo && ((TabInfo) o).webView == webView && Objects.equals(((TabInfo) o).url, url);
        }

        @Override
        public int hashCode() {
            return Objects.hash(System.identityHashCode(webView), url);
        }
    }
}
