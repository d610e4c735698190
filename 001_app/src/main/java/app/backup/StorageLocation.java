package app.backup;

import java.io.File;

/** Where a backup provider reads and writes its files. */
public interface StorageLocation {
    File resolve(String name);

    long lastModified(String name);

    boolean isEncrypted();
}
