package unnamed

import java.net.URI

/** URL checks for restored data; app.url.UrlHelper does the same once it builds. */
object UrlUtils {
    fun isValidUrl(url: String?): Boolean = try {
        val uri = URI(url)
        uri.scheme != null && (uri.host != null || uri.scheme == "file")
    } catch (e: Exception) {
        false
    }
}
