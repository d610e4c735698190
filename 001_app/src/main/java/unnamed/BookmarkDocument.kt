package unnamed

/** A bookmark HTML file read strictly: its entries and the highest id it records. */
class BookmarkDocument {
    var highestId: Long = 0
    var bookmarks: List<Bookmark> = emptyList()
}
