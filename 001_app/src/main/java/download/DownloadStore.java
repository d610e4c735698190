package download;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import model.SettingDataSource;

import logging.Logger;

import app.util.UriUtils;
import app.util.FileStore;

public class DownloadStore implements DownloadSource {

    /**
     * Relative path of the offline folder under the public Downloads directory, built with the
     * platform separator.
     */
    public static final String OFFLINE_PATH = Environment.DIRECTORY_DOWNLOADS + File.separatorChar + "mark.via" + File.separatorChar + "offline";

    public final Context context;
    /**
     * list reads the first character of every entry, so each must be non-null and non-empty.
     */
    public final String[] dirs;

    public DownloadStore(Context context) {
        // Holds the application context rather than the caller's, so the store does not keep an
        // activity alive.
        this.context = context.getApplicationContext();
        // Android 10+ reads the public download folder through MediaStore instead of scanning it.
        if (Build.VERSION.SDK_INT >= 29) {
            dirs = new String[1];
        } else {
            dirs = new String[2];
        }
        dirs[0] = FileStore.getOfflineDir(context);
        if (Build.VERSION.SDK_INT < 29) {
            dirs[1] = FileStore.getExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, null);
        }
    }

    @Override
    public boolean exists(SettingDataSource download) {
        if (download == null) {
            return false;
        }
        if (download.getUri() != null) {
            // Deletes the content behind the uri and returns UriUtils.delete's result, which
            // DownloadList.remove uses to decide whether to drop its cached entry.
            return UriUtils.delete(context, download.getUri());
        }
        return false;
    }

    @Override
    public List list() {
        List list = new ArrayList<>();
        for (String dir : dirs) {
            // Absolute paths are scanned on disk, relative ones are queried from MediaStore.
            if (dir.charAt(0) == File.separatorChar) {
                list.addAll(scanDirectory(dir));
            } else {
                list.addAll(queryMediaStore(dir));
            }
        }
        // Sorts by getDate descending across all folders, because each folder's results are
        // ordered only on their own; equal dates keep their merge order since Collections.sort is
        // stable.
        Collections.sort(list, (SettingDataSource l, SettingDataSource r) -> {
            if (l.getDate() == r.getDate()) {
                return 0;
            } else if (l.getDate() > r.getDate()) {
                return -1;
            }
            return 1;
        });
        return list;
    }

    // Only MHT and PDF files are kept; anything else yields null.
    public final SettingDataSource toDownloadItem(Uri uri, String name, String mimeType, long dateAdded, long fileSize) {
        if (uri == null) return null;
        // Falls back to the provider's display name, then to a fixed title.
        if (name == null || name.isEmpty()) {
            name = UriUtils.getDisplayName(context, uri);
        }
        if (name == null || name.isEmpty()) {
            name = "Untitled";
        }
        String ext = null;
        // The extension is the text after the last dot, lowercased; e.g. "Report.PDF" gives "pdf".
        int pos = name.lastIndexOf('.');
        if (pos >= 0) {
            ext = name.substring(pos + 1).toLowerCase(Locale.ROOT);
        }
        int flag;
        // The MHT test runs first, so a file typed multipart/related but named .pdf is tagged MHT.
        if ("multipart/related".equals(mimeType) || "mht".equals(ext)) {
            flag = 1;
        } else if ("application/pdf".equals(mimeType) || "pdf".equals(ext)) {
            flag = 0;
        } else {
            return null;
        }
        SettingDataSource item = new SettingDataSource(uri);
        // pos > 0 keeps a leading-dot name such as ".pdf" whole as the title, while "a.b.mht"
        // becomes "a.b".
        if (pos > 0) {
            name = name.substring(0, pos);
        }
        item.setTitle(name);
        // Stores a MIME type derived from the flag, so a file matched only by its extension still
        // gets application/pdf or multipart/related.
        item.setMimeType(flag == 0 ? "application/pdf" : "multipart/related");
        item.setSize(fileSize);
        item.setDate(dateAdded);

        return item;
    }

    public final List queryMediaStore(String path) {
        // MediaStore.Downloads exists only from API 29, so older devices get an empty list.
        if (context == null || Build.VERSION.SDK_INT < 29) {
            return new ArrayList<>();
        }
        List list = new ArrayList<>();
        Uri collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL);
        String projection[] = new String[]{
                MediaStore.Downloads._ID,
                MediaStore.Downloads.DISPLAY_NAME,
                MediaStore.Downloads.DATE_ADDED,
                MediaStore.Downloads.MIME_TYPE,
                MediaStore.Downloads.SIZE};
        // Prefix match on RELATIVE_PATH through the trailing %, so subfolders of path are included
        // as well.
        String selection = MediaStore.Files.FileColumns.RELATIVE_PATH + " like ?";
        String[] args = new String[]{path + "%"};
        // try-with-resources closes the cursor; any error, including a missing column, is logged
        // and the items read so far are returned.
        try (Cursor cursor =
                     context.getApplicationContext().getContentResolver().query(collection, projection, selection, args,
                             MediaStore.Downloads.DATE_ADDED + " DESC")) {
            if (cursor == null) {
                return list;
            }
            final int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID);
            final int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME);
            final int dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DATE_ADDED);
            final int typeColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.MIME_TYPE);
            final int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.SIZE);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idColumn);
                String name = cursor.getString(nameColumn);
                // date_added is stored in seconds
                long dateAdded = cursor.getLong(dateColumn) * 1000;
                String mimeType = cursor.getString(typeColumn);
                long fileSize = cursor.getLong(sizeColumn);

                // Builds each item's content uri from its row id, and exists later deletes through
                // that uri.
                Uri contentUri = ContentUris.withAppendedId(collection, id);
                SettingDataSource item = toDownloadItem(contentUri, name, mimeType, dateAdded, fileSize);
                if (item == null) {
                    continue;
                }
                list.add(item);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return list;
    }

    public final List scanDirectory(String name) {
        List list = new ArrayList<>();
        // Only absolute paths are accepted; null, empty or relative ones return an empty list.
        if (name == null || name.isEmpty()) {
            return list;
        }
        if (name.charAt(0) != File.separatorChar) {
            return list;
        }
        boolean offline = false;
        File dir = new File(name);
        if (!dir.canRead()) {
            return list;
        }
        if (!dir.exists() || dir.isFile()) {
            return list;
        }
        // listFiles returns null on an I/O error; both that case and an empty folder give an empty
        // result.
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return list;
        }
        // The app's own offline folder keeps every supported type, other folders only PDFs.
        if (name.contains("mark.via")) {
            offline = true;
        }
        for (File file : files) {
            // Passes a null MIME type, so the type comes from the extension alone, and uses
            // lastModified in milliseconds as the date, the same unit as the scaled MediaStore
            // dates.
            SettingDataSource item = toDownloadItem(Uri.fromFile(file), file.getName(), null, file.lastModified(), file.length());
            if (item == null) {
                continue;
            }
            if (!offline && !"application/pdf".equals(item.getMimeType())) {
                continue;
            }
            list.add(item);
        }
        return list;
    }
}
