package core.util;

import android.content.Context;

import java.io.File;

public final class FileUtils {
    private FileUtils() {
    }

    public static boolean ensureDirectory(File dir) {
        return dir != null && (dir.isDirectory() || dir.mkdirs());
    }

    public static boolean createDirectory(File dir) {
        return ensureDirectory(dir);
    }

    /**
     * The path of a file in a folder of the app's files directory, the folder created; null when
     * it can't be made.
     */
    public static String getFilePath(Context context, String folder, String name) {
        File dir = new File(context.getFilesDir(), folder);
        return ensureDirectory(dir) ? new File(dir, name).getAbsolutePath() : null;
    }

    /**
     * The path of a folder of the app's files directory, created; null when it can't be made.
     */
    public static String getDirPath(Context context, String folder) {
        File dir = new File(context.getFilesDir(), folder);
        return ensureDirectory(dir) ? dir.getAbsolutePath() : null;
    }

    /**
     * Deletes a file or a whole folder.
     */
    public static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
