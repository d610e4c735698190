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
}
