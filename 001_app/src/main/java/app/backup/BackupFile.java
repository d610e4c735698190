package app.backup;

import java.io.File;

/** A file a provider wrote; it goes into the archive under its own name. */
public class BackupFile {
    private final File file;

    public BackupFile(File file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    public File getFile() {
        return file;
    }
}
