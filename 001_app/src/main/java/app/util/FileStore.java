package app.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mark.via.R;
import model.Setting;

import core.util.FileUtils;
import encoding.TextEncoding;
import logging.Logger;
import encoding.TextEncoding;

/**
 * Paths and whole text files.
 */
public final class FileStore {
    private FileStore() {
    }

    public static String createPath(Context context, String dir, String name) {
        return FileUtils.getFilePath(context, dir, name);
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

    // Filter lists: the rule files of the subscriptions.

    /** The lines of a text file, in order; empty when it can't be read. */
    public static List<String> listFiles(String path) {
        String text = path == null ? null : readText(new File(path));
        return text == null || text.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(text.split("\r?\n")));
    }

    /** The path of a new file with this name in the app's files folder. */
    public static String newFile(Context context, String name) {
        return new File(context.getFilesDir(), name).getPath();
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /** Whole days since the time, 0 within the same day. */
    public static long elapsedSince(long time) {
        return Math.max(0, (System.currentTimeMillis() - time) / 86400000L);
    }

    /** The subscriptions offered before the user adds any, each with its own rule file; none is used yet. */
    public static List<Setting> getDefaultSubscriptions(Context context) {
        String[] presets = context.getResources().getStringArray(R.array.filter_subscription_presets);
        List<Setting> list = new ArrayList<>();
        for (int i = 0; i + 1 < presets.length; i += 2) {
            Setting item = new Setting();
            item.setTitle(presets[i]);
            item.setUrl(presets[i + 1]);
            item.setFile(newFile(context, "filter_" + i / 2 + ".txt"));
            list.add(item);
        }
        return list;
    }

    // Offline pages: where saved pages are kept.
    /** The offline folder: an absolute path below Android 10, the relative MediaStore path from it. */
    public static String getOfflineDir(Context context) {
        return android.os.Build.VERSION.SDK_INT >= 29 ? download.DownloadStore.OFFLINE_PATH
                : getExternalPublicDir(download.DownloadStore.OFFLINE_PATH, null);
    }

    public static String getExternalPublicDir(String type, String sub) {
        File dir = android.os.Environment.getExternalStoragePublicDirectory(type);
        return (sub == null ? dir : new File(dir, sub)).getAbsolutePath();
    }
}
