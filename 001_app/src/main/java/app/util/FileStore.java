package app.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import encoding.TextEncoding;
import logging.Logger;

/**
 * Paths and whole text files.
 */
public final class FileStore {
    private FileStore() {
    }

    /**
     * The file's text, or null when it can't be read.
     */
    public static String readText(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), TextEncoding.DEFAULT_CHARSET);
        } catch (IOException e) {
            Logger.error(e);
            return null;
        }
    }

    public static boolean writeText(File file, String text) {
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            Files.write(file.toPath(), (text == null ? "" : text).getBytes(TextEncoding.DEFAULT_CHARSET));
            return true;
        } catch (IOException e) {
            Logger.error(e);
            return false;
        }
    }

    /** The hint for a folder typed as a path under external storage. */
    public static String pathHint(String separator) {
        return android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + separator;
    }

    /** The path without surrounding blanks and separators. */
    public static String normalizePath(String path) {
        String p = path == null ? "" : path.trim();
        while (p.startsWith(File.separator)) {
            p = p.substring(1);
        }
        while (p.endsWith(File.separator)) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }
}
