package app.url

import android.webkit.WebView
import java.lang.ref.WeakReference

class WebViewScriptHost(webView: WebView) : ScriptHost {

    /**
     * The WebView is held weakly so this host does not keep it alive. Once it is collected,
     * evaluate reports an error through the callback instead of running.
     */
    @JvmField
    val webViewRef: WeakReference<WebView> = WeakReference(webView)

    override fun getUrl(): String? {
        return webViewRef.get()?.url
    }

    override fun isJavaScriptEnabled(): Boolean {
        // Reports true when the WebView is gone.
        return webViewRef.get()?.settings?.javaScriptEnabled ?: true
    }

    override fun evaluate(script: String?, callback: ((String?, String?) -> Unit)?) {
        val webView = webViewRef.get()
        if (webView == null) {
            callback?.invoke(null, "WebView reference is null")
            return
        }

        if (script.isNullOrEmpty()) {
            callback?.invoke(null, "Script is empty")
            return
        }

        // Without a callback the script still runs and its result is dropped.
        if (callback == null) {
            webView.evaluateJavascript(script, null)
        } else {
            webView.evaluateJavascript(script) { result ->
                parseJsResult(callback, result)
            }
        }
    }

    companion object {
        // String results come back JSON-quoted; strip the quotes and unescape them
        private fun parseJsResult(callback: (String?, String?) -> Unit, result: String?) {
            // A result "\"abc\"" becomes abc. Non-string results such as null or 42, and results
            // of fewer than two characters, pass through as they are. Only \" and \\ are unescaped.
            val parsed = if (result != null && result.length >= 2 && result[0] == '"') {
                result.substring(1, result.length - 1)
                    .replace("\\\"", "\"")
                    .replace("\\\\", "\\")
            } else {
                result
            }
            callback(parsed, null)
        }
    }
}
