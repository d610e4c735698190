package app.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import core.util.FileUtils;
import logging.Logger;
import encoding.TextEncoding;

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
