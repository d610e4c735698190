package app.backup;

import java.util.List;

/** One kind of data in a backup: writes its files into a location and reads them back. */
public interface BackupProvider {
    List<BackupFile> export(StorageLocation storage);

    void restore(StorageLocation storage, int strategy);
}
