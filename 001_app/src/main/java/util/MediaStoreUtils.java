package util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

import logging.Logger;

/**
 * Files that downloads are saved to: a document in a folder the user picked (a content:// tree),
 * an entry of the shared Downloads collection for a folder named relative to shared storage (such
 * as "Download"; a file there before Android 10), or a file in a folder given by absolute path.
 */
public final class MediaStoreUtils {
    private MediaStoreUtils() {
    }

    public static boolean isMediaFile(Uri uri) {
        var type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        return type != null && (type.startsWith("image/") || type.startsWith("video/") || type.startsWith("audio/"));
    }

    public static boolean exists(Context context, String path) {
        if (path == null || path.startsWith("content:")) {
            return false;
        }
        var file = new File(path);
        if (file.isAbsolute() || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return sharedFile(path).exists();
        }
        try (Cursor c = context.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.RELATIVE_PATH + " = ? AND " + MediaStore.MediaColumns.DISPLAY_NAME + " = ?",
                new String[]{file.getParent() + "/", file.getName()}, null)) {
            return c != null && c.moveToFirst();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * A path relative to shared storage as a file there.
     */
    private static File sharedFile(String path) {
        var file = new File(path);
        return file.isAbsolute() ? file : new File(Environment.getExternalStorageDirectory(), path);
    }

    /**
     * A new, empty file for the name in the folder; null when that name is taken or the folder
     * can't be written.
     */
    public static Uri createFileUri(Context context, String folder, String name, String mimeType) {
        try {
            if (folder.startsWith("content://")) {
                var tree = Uri.parse(folder);
                var parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
                return DocumentsContract.createDocument(context.getContentResolver(), parent,
                        mimeType == null ? "application/octet-stream" : mimeType, name);
            }
            if (!new File(folder).isAbsolute() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                var values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                return context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            }
            var file = sharedFile(new File(folder, name).getPath());
            if (file.exists()) {
                return null;
            }
            var dir = file.getParentFile();
            if ((dir.isDirectory() || dir.mkdirs()) && file.createNewFile()) {
                return Uri.fromFile(file);
            }
        } catch (IOException | RuntimeException e) {
            Logger.warn(e);
        }
        return null;
    }

    /**
     * Makes a pending MediaStore entry visible to other apps.
     */
    public static void finalizeFile(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            var values = new ContentValues();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            context.getContentResolver().update(uri, values, null, null);
        }
    }

    public static String getFileName(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getLastPathSegment();
        }
        try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
