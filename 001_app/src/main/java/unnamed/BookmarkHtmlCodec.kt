/*
 * Reads attribute lists out of tag text and writes a Netscape-style bookmark file from a flat
 * list. writeBookmarks emits the fixed header, groups entries by parentGuid with each group sorted
 * by position, and writeFolder then walks that map from the root guid "", recursing into each
 * folder and counting only links.
 */
package unnamed

import java.util.Locale

/** The pieces of the bookmark HTML format that AndroidBookmarkHtml reads and writes. */
object BookmarkHtmlCodec {
    /** A folder being read; childCount numbers the entries placed under it. */
    class Folder(val guid: String) {
        /**
         * Read and written by the reader that uses this class.
         */
        var childCount: Int = 0
    }

    /**
     * The groups are the name, then a double-quoted, single-quoted or bare value. A name alone, as
     * in FOLDED, leaves all three value groups empty.
     */
    private val attribute = Regex("""([^\s=]+)(?:\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s"'>]+)))?""")

    fun decodeText(text: String): String = HtmlEntities.decode(text.trim()).orEmpty()

    /** Attributes of a tag from startIndex on, keys lowercased, values still encoded. */
    fun parseAttributes(tag: CharSequence, startIndex: Int): Map<String, String> =
        attribute.findAll(tag.subSequence(startIndex, tag.length)).associate {
            val (name, double, single, bare) = it.destructured
            // The first non-empty value wins, so a valueless attribute maps to "". A repeated name
            // keeps its last value, because associate overwrites.
            name.lowercase(Locale.ROOT) to double.ifEmpty { single.ifEmpty { bare } }
        }

    fun isSupportedUrl(url: String?): Boolean {
        // With no colon, substringBefore gives "", which is not in the set, so "example.com" is
        // rejected.
        val scheme = url?.substringBefore(':', "")?.lowercase(Locale.ROOT) ?: return false
        // Something must follow "scheme:". For example, "http:" fails and "http:x" passes.
        return scheme in setOf("http", "https", "ftp", "file") && url.length > scheme.length + 1
    }

    fun writeDocument(bookmarks: List<Bookmark>, highestId: Long, output: (String) -> Unit): Int =
        writeBookmarks(bookmarks, "<!--- highestId :$highestId: -->\n", output)

    /** Writes the header and the entries under the root; returns the number of links written. */
    fun writeBookmarks(bookmarks: List<Bookmark>, comment: String = "", output: (String) -> Unit): Int {
        // The comment is written straight after the DOCTYPE line, so the caller must end it with
        // its own line break.
        output("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n$comment")
        output("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n")
        output("<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n")
        // groupBy keeps the sorted order, so each folder's children come out by position.
        val children = bookmarks.sortedBy { it.position }.groupBy { it.parentGuid }
        return writeFolder(children, "", "", output)
    }

    /**
     * Returns the number of links written in this folder and in every folder below it.
     */
    private fun writeFolder(children: Map<String, List<Bookmark>>, guid: String, indent: String, output: (String) -> Unit): Int {
        var count = 0
        output("$indent<DL><p>\n")
        for (b in children[guid].orEmpty()) {
            val dates = "ADD_DATE=\"${b.dateAddedSeconds}\" LAST_MODIFIED=\"${b.lastModifiedSeconds}\""
            // The ID and TAGS attributes are written only when they are non-empty.
            val id = if (b.entryId.isEmpty()) "" else " ID=\"${escape(b.entryId)}\""
            val tags = if (b.tags.isEmpty()) "" else " TAGS=\"${escape(b.tags)}\""
            if (b.value == null) {
                output("$indent    <DT><H3 $dates$id>${escape(b.name)}</H3>\n")
                count += writeFolder(children, b.guid, "$indent    ", output)
            } else {
                output("$indent    <DT><A HREF=\"${escape(b.value)}\" $dates$id$tags>${escape(b.name)}</A>\n")
                count++
            }
        }
        output("$indent</DL><p>\n")
        return count
    }

    /**
     * The ampersand is replaced first, so the entities added afterwards are not escaped again. For
     * example, a&<b becomes a&amp;&lt;b.
     */
    private fun escape(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
