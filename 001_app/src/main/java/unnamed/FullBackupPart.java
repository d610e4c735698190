package unnamed;

import java.io.File;
import java.util.Collections;
import java.util.List;

import adblock.FilterStore;
import app.AppFiles;
import app.backup.BackupFile;
import app.backup.BackupProvider;
import app.backup.StorageLocation;
import app.util.FileStore;
import prefs.AppPrefs;
import u4.AppDatabase;

/**
 * Added when every kind of data is chosen: the open tabs as tabs.json, so the whole state goes
 * along. The other stores have their own parts.
 */
public class FullBackupPart implements BackupProvider {
    private final AppFiles files;

    public FullBackupPart(AppPrefs config, AppDatabase database, AppFiles media, FilterStore filters,
            AppFiles files, AppDatabase favorites, boolean restoreTabs) {
        this.files = files;
    }

    @Override
    public List<BackupFile> export(StorageLocation storage) {
        File tabs = files.getTabJsonFile();
        File out = storage.resolve("tabs.json");
        if (!tabs.isFile() || !FileStore.writeText(out, FileStore.readText(tabs))) return Collections.emptyList();
        return Collections.singletonList(new BackupFile(out));
    }

    @Override
    public void restore(StorageLocation storage, int strategy) {
        File in = storage.resolve("tabs.json");
        if (in.isFile()) FileStore.writeText(files.getTabJsonFile(), FileStore.readText(in));
    }
}
