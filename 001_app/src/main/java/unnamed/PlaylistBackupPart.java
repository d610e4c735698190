/*
 * Backs up the favorites from the app database to a favorites.txt file in the given storage
 * location, and loads them back on restore, both through LegacyBackupFormat.
 */
package unnamed;

import com.valmeno.wormhole.LegacyBackupFormat;

import java.io.File;
import java.util.Collections;
import java.util.List;

import app.backup.BackupFile;
import app.backup.BackupProvider;
import app.backup.StorageLocation;
import app.util.FileStore;
import u4.AppDatabase;

/** The start-page favorites as favorites.txt, in the old backup format. */
public class PlaylistBackupPart implements BackupProvider {
    private final AppDatabase database;

    public PlaylistBackupPart(AppDatabase database) {
        this.database = database;
    }

    @Override
    public List<BackupFile> export(StorageLocation storage) {
        File f = storage.resolve("favorites.txt");
        List<BackupFavorite> favorites = database.getFavorites();
        // An empty favorites list or a failed write yields no backup file, so nothing is listed
        // for this part.
        if (favorites.isEmpty() || !FileStore.writeText(f, LegacyBackupFormat.INSTANCE.encodeFavorites(favorites))) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new BackupFile(f));
    }

    @Override
    public void restore(StorageLocation storage, int strategy) {
        File f = storage.resolve("favorites.txt");
        // A missing file or a null parse result gives null, and only a non-empty result is
        // imported.
        List<BackupFavorite> favorites = f.isFile() ? LegacyBackupFormat.INSTANCE.readFavorites(FileStore.readText(f)) : null;
        if (favorites != null && !favorites.isEmpty()) database.importFavorites(favorites);
    }
}
