package app.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import core.util.FileUtils;
import logging.Logger;

/** Paths under the app's files and whole text files. */
public final class FileStore {
    private FileStore() {
    }

    public static String createPath(Context context, String dir, String name) {
        return FileUtils.getFilePath(context, dir, name);
    }

    /** The file's text, or "" when it is missing or unreadable. */
    public static String readText(File file) {
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            Logger.error(e);
            return "";
        }
    }

    public static boolean writeText(File file, String text) {
        try {
            FileUtils.ensureDirectory(file.getParentFile());
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Logger.error(e);
            return false;
        }
    }
}
