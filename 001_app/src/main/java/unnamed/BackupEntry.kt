package unnamed

/** A bookmark or, with a null url, a folder; parentId "" is the root. */
data class BackupEntry(
    val id: String,
    val parentId: String,
    val title: String,
    val url: String?,
    val order: Int,
    val createdAt: Long,
    val updatedAt: Long,
)
