/*
 * Maps backup file names onto children of one plain directory, reports zero as the modification
 * time of a missing file, and never marks its contents as encrypted.
 */
package app.backup;

import java.io.File;

public class BackupDirectory implements StorageLocation {
    public final File dir;

    public BackupDirectory(File dir) {
        this.dir = dir;
    }

    @Override
    public File resolve(String name) {
        return new File(dir, name);
    }

    @Override
    public long lastModified(String name) {
        final var file = resolve(name);
        return file != null && file.exists() ? file.lastModified() : 0;
    }

    @Override
    public boolean isEncrypted() {
        return false;
    }
}
