package app.url

/**
 * A page that runs scripts: WebViewScriptHost over a WebView. The callback gets the script's
 * result, or null and an error.
 */
interface ScriptHost {
    fun getUrl(): String?

    fun isJavaScriptEnabled(): Boolean

    fun evaluate(script: String?, callback: ((String?, String?) -> Unit)? = null)
}
