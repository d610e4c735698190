package util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

import logging.Logger;

/**
 * Files that downloads are saved to: a file in a folder given by path, or a document in a folder
 * the user picked (a content:// tree).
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
        return path != null && !path.startsWith("content:") && new File(path).exists();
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
            var file = new File(folder, name);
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
