/*
 * Tests the offline-page and downloads layer: listing saved pages from MediaStore rows, search and
 * delete, scanning folders on disk, and the section diff callback. Media stands in for the
 * MediaStore provider and records deletes, DownloadListProvider and DownloadStoreProvider build
 * the filter over a DownloadStore, and list entries are read as SettingDataSource.
 */
package download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import downloadview.SectionDiffCallback;
import downloadview.SectionItem;
import model.SettingDataSource;

@RunWith(RobolectricTestRunner.class)
public class OfflinePagesTest {
    /** MediaStore's download rows under the asked folder; deletes are recorded. */
    public static class Media extends ContentProvider {
        /**
         * Static and never cleared, so it collects deletes across every use of this provider
         * class.
         */
        static final List<Uri> deleted = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(p);
            // Rows are returned only for the expected folder pattern in the first selection
            // argument; any other query gets an empty cursor.
            if (!"Download/mark.via/offline%".equals(args[0])) return c;
            c.addRow(new Object[] {1, "a.mht", 100, null, 10});
            c.addRow(new Object[] {2, "song.mp3", 200, "audio/mpeg", 20});
            c.addRow(new Object[] {3, "Report.PDF", 300, "application/octet-stream", 30});
            return c;
        }
        @Override public int delete(Uri uri, String s, String[] a) { deleted.add(uri); return 1; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void listsSearchesAndDeletesSavedPages() {
        // Registers the provider under the "media" authority, the one MediaStore uris use.
        Robolectric.setupContentProvider(Media.class, "media");
        Context context = RuntimeEnvironment.getApplication();
        DownloadFilter pages = DownloadListProvider.create(() -> DownloadStoreProvider.create(() -> context).get()).get();
        List list = pages.list(false);
        // Three rows come back and two are listed; the entry dated 300 comes first.
        assertEquals(2, list.size());
        SettingDataSource pdf = (SettingDataSource) list.get(0);
        assertEquals("Report", pdf.getTitle());
        // The mime type comes from the .PDF extension although the row says
        // application/octet-stream, and the title drops the extension.
        assertEquals("application/pdf", pdf.getMimeType());
        // The stored date of 300 is scaled by 1000 to 300000.
        assertEquals(300_000L, pdf.getDate());
        // The .mht row has no mime type in the provider and is reported as multipart/related.
        assertEquals("multipart/related", ((SettingDataSource) list.get(1)).getMimeType());
        // Search is case-insensitive: REP finds Report.
        assertEquals(1, pages.search("REP").size());
        assertTrue(pages.remove(pdf));
        assertEquals(List.of(pdf.getUri()), Media.deleted);
        assertEquals(1, pages.list(true).size());
    }

    @Test
    public void scansFoldersAndKeepsPagesOnlyInOwnFolder() throws Exception {
        DownloadStore store = new DownloadStore(RuntimeEnvironment.getApplication());
        File root = Files.createTempDirectory("dl").toFile();
        File own = new File(root, "mark.via");
        own.mkdirs();
        // Both the root and its mark.via subfolder get the same three files.
        for (File dir : new File[] {root, own}) {
            for (String name : new String[] {"p.mht", "d.pdf", "n.txt"}) new File(dir, name).createNewFile();
        }
        assertEquals(2, store.scanDirectory(own.getPath()).size());
        List others = store.scanDirectory(root.getPath());
        // Of the root's files only one entry is returned, and after the scan d.pdf is gone from
        // the root while the store still reports the returned entry as existing.
        assertEquals(1, others.size());
        SettingDataSource pdf = (SettingDataSource) others.get(0);
        assertTrue(store.exists(pdf));
        assertFalse(new File(root, "d.pdf").exists());
    }

    @Test
    public void sectionPayloadNamesChangedFields() {
        List<Object> old = List.of(new SectionItem(1, 2, 3));
        // Same first value, so the items are the same; the second and third values both differ,
        // giving payload 6.
        SectionDiffCallback diff = new SectionDiffCallback(old, List.of(new SectionItem(1, 5, 4)));
        assertTrue(diff.areItemsTheSame(0, 0));
        assertEquals(6, diff.getChangePayload(0, 0));
        // An item of another type is never the same as a SectionItem.
        assertFalse(new SectionDiffCallback(old, List.of("x")).areItemsTheSame(0, 0));
    }
}
