package unnamed

import android.net.Uri

/** URL checks for restored data; app.url.UrlHelper does the same once it builds. */
object UrlUtils {
    fun isValidUrl(url: String?): Boolean {
        val uri = Uri.parse(url ?: return false)
        return uri.scheme != null && (!uri.host.isNullOrEmpty() || uri.scheme == "file")
    }
}
