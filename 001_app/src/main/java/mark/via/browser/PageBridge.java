package mark.via.browser;

import android.util.SparseArray;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.UUID;

import logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page-message dispatcher: pages post JSON messages through window.via.postMessage(secret,
 * json); a message with the right secret goes, on the main thread, to the handler registered for
 * its "action" (104 download link, 109/110 password form, 111 selection, 119 image data).
 */
public class PageBridge {
    public static final String NAME = "via";

    public interface Handler {
        void onMessage(JSONObject data, TabUtils.TabInfo frame);
    }

    private final String secret = UUID.randomUUID().toString();
    private final SparseArray<Handler> handlers = new SparseArray<>();
    private final WebView webView;

    public PageBridge(WebView webView) {
        this.webView = webView;
        webView.addJavascriptInterface(this, NAME);
    }

    public String getSecret() {
        return secret;
    }

    public void register(int action, Handler handler) {
        handlers.put(action, handler);
    }

    @JavascriptInterface
    public void postMessage(String secret, String json) {
        if (!this.secret.equals(secret)) {
            Logger.warn("page message with a wrong secret");
            return;
        }
        webView.post(() -> dispatch(json));
    }

    void dispatch(String json) {
        try {
            var data = new JSONObject(json);
            var handler = handlers.get(data.optInt("action", -1));
            var url = webView.getUrl();
            if (handler != null && url != null) {
                handler.onMessage(data, TabUtils.topFrame(webView, url));
            }
        } catch (JSONException e) {
            Logger.warn(e);
        }
    }
}
