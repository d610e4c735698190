/*
 * A line that is not a JSON object with a string url reads as null.
 */
package unnamed

/** One favorite per JSON line. */
object FavoriteCodec {
    fun readFavorite(line: String): BackupFavorite? {
        val map = JsonUtils.parseMap(line) ?: return null
        val url = map["url"] as? String ?: return null
        // A missing title becomes empty. created_at is read through its text, so a missing value
        // or 1.5 gives 0.
        return BackupFavorite(url, map["title"] as? String ?: "", map["created_at"].toString().toLongOrNull() ?: 0L)
    }

    fun writeFavorite(url: String, title: String, createdAt: Long): String =
        JsonUtils.toJson(mapOf("url" to url, "title" to title, "created_at" to createdAt))
}
