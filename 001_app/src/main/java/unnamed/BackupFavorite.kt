package unnamed

/** A start-page favorite. */
data class BackupFavorite(val url: String, val title: String, val createdAt: Long)
