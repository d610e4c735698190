/*
 * Reads and writes bookmark HTML by scanning the input one character at a time instead of building
 * a tree. Both parsers share one tag scanner: text between tags is kept only while an A or H3 is
 * open, and each tag is buffered up to its closing '>' with quotes and comments respected. The
 * lowercased tag name then drives a small state machine. DL tags track nesting depth, a closing A
 * or H3 adds a Bookmark under the folder on top of a stack, and a closing H3 pushes its own
 * folder. parseDocument rejects any structural error with null, while parseBookmarks accepts loose
 * markup and fills in missing dates.
 */
package com.valmeno.wormhole

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale

import logging.Logger as AppLog
import unnamed.AppUtils as SystemUtils
import unnamed.Bookmark
import unnamed.BookmarkDocument
import unnamed.BookmarkHtmlCodec
import unnamed.HtmlEntities
import unnamed.TextCharsets

/**
 * Keeps no state of its own; every call holds its reader, folder stack and buffers in locals.
 */
object AndroidBookmarkHtml {
    @Throws(IOException::class)
    fun parseDocument(stream: InputStream): BookmarkDocument? {
        // Logs and yields null so that each structural check can leave with a single return.
        fun invalidDocument(): BookmarkDocument? {
            AppLog.warn("Invalid bookmark document")
            return null
        }

        // read() yields one UTF-16 unit per call or -1 at the end, so a character outside the BMP
        // passes through as two surrogate units.
        val reader = BufferedReader(stream.reader(TextCharsets.DEFAULT), 8192)
        val document = BookmarkDocument()
        val parsedBookmarks = ArrayList<Bookmark>()
        // The stack starts with a root folder whose guid is empty, so top-level entries get an
        // empty parent guid; '/dl' pops only while more than one folder remains, so the root is
        // never removed.
        val folderStack = ArrayDeque<BookmarkHtmlCodec.Folder>().also { it.addLast(BookmarkHtmlCodec.Folder("")) }
        // Empty means no A or H3 is open; otherwise it holds "a" or "h3" and gates the collection
        // of title text.
        var currentTagName = ""
        var currentHref: String? = null
        var currentAddDateSeconds = 0L
        var currentModifiedSeconds = 0L
        var currentEntryId = ""
        var currentTagList = ""
        // Before a DL opens, folderStack.size must equal nestedFolderLevel + 1, and before it
        // closes it must equal nestedFolderLevel. For example, after the root DL and one H3 the
        // size is 2 and the level is 1, so the next DL passes and raises the level to 2.
        var nestedFolderLevel = 0
        // Set by the first DL, so a second DL at depth zero is rejected and only one top-level
        // list is accepted.
        var hasRootFolder = false
        var hasDoctype = false
        val textBuffer = StringBuilder()
        val tagBuffer = StringBuilder()
        var codePoint = reader.read()
        while (codePoint >= 0) {
            // Whitespace and DT or DD text outside an open title are dropped.
            if (codePoint != '<'.code) {
                if (currentTagName.isNotEmpty()) {
                    textBuffer.append(codePoint.toChar())
                }
                codePoint = reader.read()
                continue
            }

            codePoint = reader.read()
            if (codePoint < 0) {
                break
            }

            val openingChar = codePoint.toChar()
            // A '<' that cannot start a tag, as in "< 5", becomes literal title text. The
            // character after it is not consumed here, and the next pass handles it as text.
            if (!openingChar.isLetter() && openingChar !in "/!?") {
                if (currentTagName.isNotEmpty()) {
                    textBuffer.append('<')
                }
                continue
            }

            // Holds the tag without its angle brackets; codePoint is already the first character
            // after '<'.
            tagBuffer.clear()
            var insideComment = false
            var quote = '\u0000'
            while (codePoint >= 0) {
                val current = codePoint.toChar()
                when {
                    // Inside a comment only '>' after "--" ends the tag, so quotes and a bare '>'
                    // in comment text are buffered as ordinary characters.
                    insideComment -> {
                        if (current == '>' && tagBuffer.endsWith("--")) {
                            break
                        }
                    }
                    quote == '\u0000' -> {
                        when (current) {
                            '>' -> break
                            '"', '\'' -> quote = current
                        }
                    }
                    // In href="x"y" >, the quote after x is followed by y, so the value continues
                    // up to the quote before the space.
                    current == quote -> {
                        tagBuffer.append(current)
                        codePoint = reader.read()
                        // A quote only closes the value when followed by whitespace, '>' or the end of input
                        if (codePoint >= 0 && codePoint.toChar() != '>' && !codePoint.toChar().isWhitespace()) continue
                        quote = '\u0000'
                        // No read here: codePoint already holds the character after the closing
                        // quote.
                        continue
                    }
                }

                // When a '<' appears inside an open quote, trailing whitespace is removed from the
                // buffer before the '<' is appended.
                if (current == '<' && quote != '\u0000') {
                    while (tagBuffer.lastOrNull()?.isWhitespace() == true) {
                        tagBuffer.deleteAt(tagBuffer.lastIndex)
                    }
                }
                tagBuffer.append(current)
                // Once "!--" is buffered the tag counts as a comment, so "<!-- a > b -->" stays
                // one tag.
                if (tagBuffer.length == 3 && tagBuffer.toString() == "!--") {
                    insideComment = true
                }
                codePoint = reader.read()
            }

            // The input ended before the tag's '>', so the whole document is rejected.
            if (codePoint < 0) return invalidDocument()
            // Skips the '>' that closed the tag.
            codePoint = reader.read()
            // The name is the lowercased text up to the first whitespace: "A HREF=..." gives "a"
            // and "/DL" gives "/dl".
            val normalizedTagName = tagBuffer
                .toString()
                .lowercase(Locale.ROOT)
                .takeWhile { !it.isWhitespace() }

            // The doctype check ignores case, and the doctype must come before any DL.
            if (tagBuffer.toString().startsWith("!DOCTYPE NETSCAPE-Bookmark-file-1", ignoreCase = true)) {
                hasDoctype = true
            }

            // The highest id in use is stored in a comment tag between two colons
            if (tagBuffer.toString().startsWith("!--- highestId :")) {
                // The buffer "!--- highestId :42: --" gives "42" and so 42. Without a second
                // colon, the rest of the comment stays in the value and fails toLongOrNull, which
                // rejects the document.
                val highestId = tagBuffer.toString()
                    .substringAfter(':')
                    .substringBefore(':')
                    .trim()
                    .toLongOrNull() ?: return invalidDocument()
                document.highestId = highestId
            }

            when (normalizedTagName) {
                "dl" -> {
                    // This rejects a DL before the doctype, a second top-level list, and a nested
                    // DL that no H3 folder opened.
                    if (!hasDoctype || (nestedFolderLevel == 0 && hasRootFolder) || folderStack.size != nestedFolderLevel + 1) {
                        return invalidDocument()
                    }
                    nestedFolderLevel++
                    hasRootFolder = true
                    continue
                }
                "/dl" -> {
                    // A '</dl>' with no open DL, or one closed while its H3 folder is still
                    // unpopped, is rejected.
                    if (folderStack.size != nestedFolderLevel || nestedFolderLevel <= 0) {
                        return invalidDocument()
                    }
                    nestedFolderLevel--
                    if (folderStack.size > 1) {
                        folderStack.removeLast()
                    }
                    continue
                }
                "/a", "/h3" -> {
                    val tagToMatch = currentTagName
                    // A closing tag that does not match the open one, such as '</h3>' while an A
                    // is open, is skipped, and text keeps collecting.
                    if (tagToMatch.isEmpty() || normalizedTagName.removePrefix("/") != tagToMatch) continue

                    val isFolder = tagToMatch == "h3"
                    // Every entry, folder or link, gets a fresh guid; no guid is read from the
                    // input.
                    val guid = SystemUtils.generateId()
                    val folder = folderStack.last()
                    // Positions count from 1 within the parent, so the third entry under a folder
                    // gets position 3.
                    val bookmark = Bookmark(
                        guid = guid,
                        parentGuid = folder.guid,
                        name = BookmarkHtmlCodec.decodeText(textBuffer.toString()),
                        value = if (isFolder) null else currentHref,
                        position = folder.childCount + 1,
                        dateAddedSeconds = currentAddDateSeconds,
                        lastModifiedSeconds = currentModifiedSeconds,
                    )
                    bookmark.entryId = currentEntryId
                    bookmark.tags = currentTagList
                    parsedBookmarks.add(bookmark)
                    folder.childCount = folder.childCount + 1
                    // The folder is pushed after its own entry is added, so that entry sits under
                    // its parent while the children of the following DL use the new guid.
                    if (isFolder) {
                        folderStack.addLast(BookmarkHtmlCodec.Folder(guid))
                    }
                    // Clears the open tag so that text after '</a>' or '</h3>' is not collected.
                    currentTagName = ""
                    continue
                }
                "a", "h3" -> {
                    val attributes = BookmarkHtmlCodec.parseAttributes(tagBuffer, normalizedTagName.length)
                    currentHref = attributes["href"]?.let(HtmlEntities::decode)?.trim()
                    // Rejects an A or H3 opened while another is still open, an entry outside
                    // every DL, and a link whose href isSupportedUrl refuses.
                    if (
                        currentTagName.isNotEmpty() ||
                        nestedFolderLevel == 0 ||
                        (normalizedTagName == "a" && !BookmarkHtmlCodec.isSupportedUrl(currentHref))
                    ) return invalidDocument()

                    currentEntryId = HtmlEntities.decode(attributes["id"] ?: "").orEmpty()
                    currentTagList = HtmlEntities.decode(attributes["tags"] ?: "").orEmpty()
                    currentTagName = if (normalizedTagName == "a" && !BookmarkHtmlCodec.isSupportedUrl(currentHref)) {
                        ""
                    } else {
                        normalizedTagName
                    }
                    textBuffer.clear()
                    // A missing, unparsable or zero add_date becomes 0, but a negative one is
                    // kept; last_modified must be positive, or it becomes 0.
                    currentAddDateSeconds = attributes["add_date"]?.toLongOrNull()?.takeIf { it != 0L } ?: 0L
                    currentModifiedSeconds = attributes["last_modified"]?.toLongOrNull()?.takeIf { it > 0 } ?: 0L
                }
            }
        }

        // Success requires every DL closed, no title left open, and at least one DL seen.
        if (nestedFolderLevel == 0 && currentTagName.isEmpty() && hasRootFolder) {
            document.bookmarks = parsedBookmarks
            return document
        }

        return invalidDocument()
    }

    @Throws(IOException::class)
    fun parseBookmarks(stream: InputStream): List<Bookmark>? {
        // Logs and yields null when the markup ends in the middle of a tag or structure.
        fun incompleteHtml(): List<Bookmark>? {
            AppLog.warn("Incomplete bookmark HTML")
            return null
        }

        val reader = BufferedReader(stream.reader(TextCharsets.DEFAULT), 8192)
        val parsedBookmarks = ArrayList<Bookmark>()
        val folderStack = ArrayDeque<BookmarkHtmlCodec.Folder>().also { it.addLast(BookmarkHtmlCodec.Folder("")) }
        var currentTagName = ""
        var currentHref: String? = null
        var currentAddDateSeconds = 0L
        var currentModifiedSeconds = 0L
        // Here this is an Int that counts the H3 folders seen so far.
        var currentEntryId = 0
        var nestedFolderLevel = 0
        val textBuffer = StringBuilder()
        val tagBuffer = StringBuilder()
        var codePoint = reader.read()
        while (codePoint >= 0) {
            if (codePoint != '<'.code) {
                if (currentTagName.isNotEmpty()) {
                    textBuffer.append(codePoint.toChar())
                }
                codePoint = reader.read()
                continue
            }

            codePoint = reader.read()
            if (codePoint < 0) {
                break
            }

            val openingChar = codePoint.toChar()
            if (!openingChar.isLetter() && openingChar !in "/!?") {
                if (currentTagName.isNotEmpty()) {
                    textBuffer.append('<')
                }
                continue
            }

            tagBuffer.clear()
            var insideComment = false
            var quote = '\u0000'
            while (codePoint >= 0) {
                val current = codePoint.toChar()
                when {
                    insideComment -> {
                        if (current == '>' && tagBuffer.endsWith("--")) {
                            break
                        }
                    }
                    quote == '\u0000' -> {
                        when (current) {
                            '>' -> break
                            '"', '\'' -> quote = current
                        }
                    }
                    current == quote -> {
                        tagBuffer.append(current)
                        codePoint = reader.read()
                        // A quote only closes the value when followed by whitespace, '>' or the end of input
                        if (codePoint >= 0 && codePoint.toChar() != '>' && !codePoint.toChar().isWhitespace()) continue
                        quote = '\u0000'
                        continue
                    }
                }

                if (current == '<' && quote != '\u0000') {
                    while (tagBuffer.lastOrNull()?.isWhitespace() == true) {
                        tagBuffer.deleteAt(tagBuffer.lastIndex)
                    }
                }
                tagBuffer.append(current)
                if (tagBuffer.length == 3 && tagBuffer.toString() == "!--") {
                    insideComment = true
                }
                codePoint = reader.read()
            }

            if (codePoint < 0) return incompleteHtml()
            codePoint = reader.read()

            val normalizedTagName = tagBuffer
                .toString()
                .lowercase(Locale.ROOT)
                .takeWhile { !it.isWhitespace() }

            when (normalizedTagName) {
                "dl" -> {
                    // DL depth is counted without any doctype or folder-stack check.
                    nestedFolderLevel++
                    continue
                }
                "/dl" -> {
                    // An extra '</dl>' never takes the depth below zero.
                    if (nestedFolderLevel > 0) {
                        nestedFolderLevel--
                    }
                    if (folderStack.size > 1) {
                        folderStack.removeLast()
                    }
                    continue
                }
                "/a", "/h3" -> {
                    val tagToMatch = currentTagName
                    if (tagToMatch.isEmpty() || normalizedTagName.removePrefix("/") != tagToMatch) continue

                    val isFolder = tagToMatch == "h3"
                    val guid = SystemUtils.generateId()
                    val folder = folderStack.last()
                    parsedBookmarks.add(
                        Bookmark(
                            guid = guid,
                            parentGuid = folder.guid,
                            name = BookmarkHtmlCodec.decodeText(textBuffer.toString()),
                            value = if (isFolder) null else currentHref,
                            position = folder.childCount + 1,
                            dateAddedSeconds = currentAddDateSeconds,
                            lastModifiedSeconds = currentModifiedSeconds,
                        ).also {
                            // Entry ids and tags are not read in this mode and are always blank.
                            it.entryId = ""
                            it.tags = ""
                        }
                    )
                    if (isFolder) {
                        currentEntryId++
                        folder.childCount = folder.childCount + 1
                        folderStack.addLast(BookmarkHtmlCodec.Folder(guid))
                    } else {
                        // Links and folders both increase childCount, so entry positions under a
                        // folder are 1, 2, 3 in document order.
                        folder.childCount = folder.childCount + 1
                    }
                    currentTagName = ""
                    continue
                }
                "a", "h3" -> {
                    val attributes = BookmarkHtmlCodec.parseAttributes(tagBuffer, normalizedTagName.length)
                    currentHref = attributes["href"]?.let(HtmlEntities::decode)?.trim()
                    // An A with an unsupported href leaves no tag open, so its text and closing
                    // tag are ignored and the link is skipped without failing the parse.
                    currentTagName = if (normalizedTagName != "a" || BookmarkHtmlCodec.isSupportedUrl(currentHref)) {
                        normalizedTagName
                    } else {
                        ""
                    }
                    textBuffer.clear()
                    // A missing or zero add_date becomes the current time in whole seconds; for
                    // example, 1700000000500 ms gives 1700000000.
                    currentAddDateSeconds = attributes["add_date"]?.toLongOrNull()?.takeIf { it != 0L }
                        ?: (SystemUtils.currentTimeMillis() / 1000)
                    // A missing or non-positive last_modified falls back to the add date just
                    // computed.
                    currentModifiedSeconds = attributes["last_modified"]?.toLongOrNull()?.takeIf { it > 0 }
                        ?: currentAddDateSeconds
                }
            }
        }

        // Returns null if a DL or title was left open; input with no DL at all still returns the
        // collected list.
        return parsedBookmarks.takeIf { nestedFolderLevel == 0 && currentTagName.isEmpty() } ?: incompleteHtml()
    }

    /**
     * Returns the Int that BookmarkHtmlCodec.writeDocument gives back; use closes the writer,
     * which flushes the buffer and closes the stream.
     */
    fun writeDocument(stream: OutputStream, document: BookmarkDocument): Int =
        BufferedWriter(stream.writer(TextCharsets.DEFAULT), 8192).use { writer ->
            BookmarkHtmlCodec.writeDocument(document.bookmarks, document.highestId, writer::write)
        }

    /**
     * Writes the list the same way without a highest id; the stream is closed when writing
     * finishes.
     */
    fun write(stream: OutputStream, bookmarks: List<Bookmark>): Int =
        BufferedWriter(stream.writer(TextCharsets.DEFAULT), 8192).use { writer ->
            BookmarkHtmlCodec.writeBookmarks(bookmarks, output = writer::write)
        }
}
