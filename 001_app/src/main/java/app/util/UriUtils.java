package app.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import logging.Logger;

import util.MediaStoreUtils;

/** Streams, names and sizes of file: and content: URIs. */
public final class UriUtils {
    private UriUtils() {
    }

    public static InputStream openInputStream(Context context, Uri uri) throws IOException {
        return "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri);
    }

    public static OutputStream openOutputStream(Context context, Uri uri) throws IOException {
        return "file".equals(uri.getScheme()) ? new FileOutputStream(uri.getPath())
                : context.getContentResolver().openOutputStream(uri, "wt");
    }

    public static boolean copy(Context context, Uri from, Uri to) {
        try (InputStream in = openInputStream(context, from); OutputStream out = openOutputStream(context, to)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return true;
        } catch (IOException | RuntimeException e) {
            Logger.error(e);
            return false;
        }
    }

    public static String getDisplayName(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) return new File(uri.getPath()).getName();
        try (Cursor c = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The size in bytes, or -1 when unknown. */
    public static long getSize(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) return new File(uri.getPath()).length();
        try (Cursor c = context.getContentResolver().query(uri, new String[] {OpenableColumns.SIZE}, null, null, null)) {
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    // Downloads: files of finished downloads.
    public static boolean exists(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) return new File(uri.getPath()).exists();
        try (Cursor c = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            return c != null && c.moveToFirst();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean delete(Context context, Uri uri) {
        try {
            return "file".equals(uri.getScheme()) ? new File(uri.getPath()).delete()
                    : DocumentsContract.isDocumentUri(context, uri) ? DocumentsContract.deleteDocument(context.getContentResolver(), uri)
                    : context.getContentResolver().delete(uri, null, null) > 0;
        } catch (IOException | RuntimeException e) {
            Logger.warn(e);
            return false;
        }
    }

    /** The URI of the file under its new name, or null when it can't be renamed in place. */
    public static Uri rename(Context context, Uri uri, String name) {
        try {
            if ("file".equals(uri.getScheme())) {
                File from = new File(uri.getPath());
                File to = new File(from.getParentFile(), name);
                return !to.exists() && from.renameTo(to) ? Uri.fromFile(to) : null;
            }
            return DocumentsContract.renameDocument(context.getContentResolver(), uri, name);
        } catch (IOException | RuntimeException e) {
            Logger.warn(e);
            return null;
        }
    }

    public static Uri create(Context context, String directory, String name, String mimeType) {
        return MediaStoreUtils.createFileUri(context, directory, name, mimeType);
    }

    public static boolean move(Context context, Uri from, Uri to) {
        return to != null && copy(context, from, to) && delete(context, from);
    }

    public static boolean isFileUri(Uri uri) {
        return "file".equals(uri.getScheme());
    }

    public static boolean isContentUri(Uri uri) {
        return "content".equals(uri.getScheme());
    }

    /** Whether the text is a URI with a scheme (content:, file:...) rather than a plain path. */
    public static boolean isUri(String text) {
        return text != null && text.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*");
    }
}
