/*
 * Loads preview bitmaps for media URIs and icons for APK files. loadThumbnail is the combined
 * entry point. On API 29 and later it asks ContentResolver for a thumbnail at the requested size.
 * On older releases it resolves the row's _id through queryMediaId and fetches a MINI_KIND
 * thumbnail from the MediaStore image or video table. A missing context, URI or resolver yields
 * null instead of a query.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Size;

import java.io.IOException;

/**
 * 媒体缩略图加载器。
 * 封装 ContentResolver / MediaStore / PackageManager 的原始查询逻辑。
 */
public abstract class ThumbnailLoader {

    // ---- 图片缩略图 ----

    public static Bitmap loadImageThumbnail(Context context, Uri uri) {
        if (context == null || uri == null) return null;
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) return null;
        long id = queryMediaId(resolver, uri);
        // queryMediaId returns 0 when there is no row, no _id column or an exception, so a
        // non-positive id means not found.
        if (id <= 0) return null;
        return MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
    }

    // ---- APK 图标 ----

    public static Drawable loadApkIcon(Context context, Uri uri) {
        Drawable result = null;
        ParcelFileDescriptor pfd = null;
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) return null;
            String path;
            // A file URI already has a usable filesystem path. For any other scheme, the opened
            // descriptor is exposed through /proc/self/fd/<n> so the path-based archive parser can
            // read the content.
            if ("file".equals(uri.getScheme())) {
                path = uri.getPath();
            } else {
                pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd == null) return null;
                path = "/proc/self/fd/" + pfd.getFd();
            }
            if (path != null) {
                PackageInfo pi = pm.getPackageArchiveInfo(path, 0);
                if (pi != null && pi.applicationInfo != null) {
                    // The archive parser does not set these fields. Pointing them at the archive
                    // lets loadIcon read the icon from that same file.
                    pi.applicationInfo.sourceDir = path;
                    pi.applicationInfo.publicSourceDir = path;
                    result = pi.applicationInfo.loadIcon(pm);
                }
            }
        } catch (Exception e) {
            // 忽略
        } finally {
            // The descriptor is closed only here, after parsing and icon loading. The /proc path
            // stays valid only while it is open.
            if (pfd != null) {
                try { pfd.close(); } catch (Exception ignored) {}
            }
        }
        return result;
    }

    // ---- 视频缩略图 ----

    public static Bitmap loadVideoThumbnail(Context context, Uri uri) {
        if (context == null || uri == null) return null;
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) return null;
        long id = queryMediaId(resolver, uri);
        if (id <= 0) return null;
        return MediaStore.Video.Thumbnails.getThumbnail(resolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
    }

    // ---- 统一加载入口 ----

    public static Bitmap loadThumbnail(Context context, Uri uri, int width, int height, boolean isImage) {
        if (context == null || uri == null) return null;
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) return null;
        // ContentResolver.loadThumbnail exists from API 29. An IOException there returns null
        // without falling back to the MediaStore path.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                return resolver.loadThumbnail(uri, new Size(width, height), null);
            } catch (IOException e) {
                return null;
            }
        }
        // isImage picks the image or video thumbnail table. Both routes need a MediaStore row with
        // an _id.
        return isImage ? loadImageThumbnail(context, uri) : loadVideoThumbnail(context, uri);
    }

    // ---- 私有工具 ----

    private static long queryMediaId(ContentResolver resolver, Uri uri) {
        long id = 0;
        String[] projection = {"_id"};
        // try-with-resources closes the cursor. Any exception is printed and leaves id at 0.
        try (Cursor cursor = resolver.query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("_id");
                // getColumnIndex returns -1 when the column is absent, so the id stays 0.
                if (index >= 0) id = cursor.getLong(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }
}
