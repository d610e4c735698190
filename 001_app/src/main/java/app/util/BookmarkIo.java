/*
 * Converts between backup entries and bookmark HTML through AndroidBookmarkHtml. Both directions
 * keep entries as a pair of folders and links. Writing joins the pair and maps each entry to a
 * Bookmark. Reading tries a strict parse, then a lenient one, maps the Bookmarks back and splits
 * them again.
 */
package app.util;

import androidx.core.util.Pair;

import com.valmeno.wormhole.AndroidBookmarkHtml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.BackupEntry;
import unnamed.Bookmark;
import unnamed.BookmarkDocument;

/** Bookmarks (folders, links) to and from bookmark HTML files. */
public final class BookmarkIo {
    private BookmarkIo() {
    }

    /** Returns the number of links written. */
    public static int writeHtml(OutputStream out, Pair<List<BackupEntry>, List<BackupEntry>> entries) {
        // Folders go before links in the list handed to the writer.
        List<BackupEntry> all = new ArrayList<>(entries.first);
        all.addAll(entries.second);
        List<Bookmark> list = new ArrayList<>();
        for (BackupEntry e : all) {
            list.add(new Bookmark(e.getId(), e.getParentId(), e.getTitle(), e.getUrl(), e.getOrder(),
                    e.getCreatedAt(), e.getUpdatedAt()));
        }
        return AndroidBookmarkHtml.INSTANCE.write(out, list);
    }

    /**
     * Reads this app's own export strictly, and other browsers' exports leniently; null when the
     * file is neither.
     */
    public static Pair<List<BackupEntry>, List<BackupEntry>> readHtml(InputStream in) throws IOException {
        // The stream is read fully into memory because the bytes may be parsed twice, and an
        // InputStream can't be rewound.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        BookmarkDocument document = AndroidBookmarkHtml.INSTANCE.parseDocument(new ByteArrayInputStream(buffer.toByteArray()));
        // A null document means the strict parse rejected the bytes, so the same bytes are parsed
        // again leniently.
        List<Bookmark> list = document != null ? document.getBookmarks()
                : AndroidBookmarkHtml.INSTANCE.parseBookmarks(new ByteArrayInputStream(buffer.toByteArray()));
        // Null only when both parses fail; an empty list still gives a pair of empty lists.
        if (list == null) return null;
        List<BackupEntry> entries = new ArrayList<>();
        for (Bookmark b : list) {
            entries.add(new BackupEntry(b.getGuid(), b.getParentGuid(), b.getName(), b.getValue(), b.getPosition(),
                    b.getDateAddedSeconds(), b.getLastModifiedSeconds()));
        }
        return split(entries);
    }

    /** Folders (no url) first, links second. */
    public static Pair<List<BackupEntry>, List<BackupEntry>> split(List<BackupEntry> entries) {
        List<BackupEntry> folders = new ArrayList<>();
        List<BackupEntry> links = new ArrayList<>();
        // Only a null url makes a folder; an empty url counts as a link. For example, [A(no url),
        // B(url), C(url)] gives ([A], [B, C]).
        for (BackupEntry e : entries) (e.getUrl() == null ? folders : links).add(e);
        return new Pair<>(folders, links);
    }
}
