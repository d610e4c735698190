/*
 * Export writes every folder and link in one file through the legacy encoder and reports no file
 * when there is nothing to write or the write fails. Restore reads that file back, splits it into
 * the folders-and-bookmarks pair that importBookmarks takes, and flags the bookmarks as changed
 * only when at least one bookmark was added.
 */
package unnamed;

import android.content.Context;

import com.valmeno.wormhole.LegacyBackupFormat;

import java.io.File;
import java.util.Collections;
import java.util.List;

import app.backup.BackupFile;
import app.backup.BackupProvider;
import app.backup.StorageLocation;
import app.util.BookmarkIo;
import app.util.FileStore;
import prefs.AppSettings;
import u4.AppDatabase;

/** Bookmarks as bookmarks.txt, in the old backup format (links with their folder paths). */
public class BookmarkBackupPart implements BackupProvider {
    /**
     * The only store this part reads from and writes to.
     */
    private final AppDatabase database;
    /** The context is not needed to read or write bookmarks. */
    public BookmarkBackupPart(AppDatabase database, Context context) {
        this.database = database;
    }

    @Override
    public List<BackupFile> export(StorageLocation storage) {
        File f = storage.resolve("bookmarks.txt");
        // getFolders returns a fresh list, so appending the links to it changes nothing in the
        // database.
        List<BackupEntry> all = database.getFolders();
        all.addAll(database.getBookmarks());
        // An empty bookmark set gives an empty result rather than an empty file.
        if (all.isEmpty() || !FileStore.writeText(f, LegacyBackupFormat.INSTANCE.encodeBackupEntries(all))) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new BackupFile(f));
    }

    @Override
    public void restore(StorageLocation storage, int strategy) {
        File f = storage.resolve("bookmarks.txt");
        // No file, or a parse that gives null, ends the restore with nothing imported.
        List<BackupEntry> entries = f.isFile() ? LegacyBackupFormat.INSTANCE.readSubscriptions(FileStore.readText(f)) : null;
        if (entries == null) return;
        // importBookmarks gives new ids to every entry, so restoring the same file twice adds the
        // entries twice.
        if (database.importBookmarks(BookmarkIo.split(entries)) > 0) {
            AppSettings.getInstance().setBookmarksChanged(true);
        }
    }
}
