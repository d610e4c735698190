package unnamed

/** One entry of a bookmark HTML file: a folder when value is null, else a link. */
class Bookmark(
    val guid: String,
    val parentGuid: String,
    val name: String,
    val value: String?,
    val position: Int,
    val dateAddedSeconds: Long,
    val lastModifiedSeconds: Long,
) {
    var entryId: String = ""
    var tags: String = ""
}
