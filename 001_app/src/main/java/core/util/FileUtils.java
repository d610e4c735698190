package core.util;

import android.content.Context;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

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

    // User scripts: downloads and the resource cache.

    /**
     * The bytes a data: URL carries; empty for any other URL.
     */
    public static byte[] readBytes(String url) {
        int comma = url == null || !url.startsWith("data:") ? -1 : url.indexOf(',');
        if (comma < 0) {
            return new byte[0];
        }
        String body = url.substring(comma + 1);
        try {
            return url.substring(0, comma).endsWith(";base64") ? Base64.decode(body, Base64.DEFAULT)
                    : URLDecoder.decode(body, "UTF-8").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    public static String readText(String url) {
        byte[] bytes = readBytes(url);
        return bytes.length > 0 ? new String(bytes, StandardCharsets.UTF_8) : null;
    }

    /**
     * Empty when the file is missing or unreadable.
     */
    public static byte[] readFileBytes(File file) {
        if (file == null || !file.isFile()) {
            return new byte[0];
        }
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        } catch (IOException e) {
            return new byte[0];
        }
    }

    public static String readFileText(File file) {
        byte[] bytes = readFileBytes(file);
        return bytes.length > 0 ? new String(bytes, StandardCharsets.UTF_8) : null;
    }

    /**
     * Saves an http(s) URL's body to dest; false on an error status or failure.
     */
    public static boolean download(String url, File dest) {
        try (OutputStream out = new FileOutputStream(dest)) {
            out.write(fetch(url));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The text at an http(s) URL; null on failure.
     */
    public static String download(String url) {
        try {
            return new String(fetch(url), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return readAll(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
