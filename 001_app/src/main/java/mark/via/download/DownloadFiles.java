/*
 * Static helpers used during a download task's lifetime, keeping no state between calls. They
 * rewrite share links into direct download URLs, derive a name from a header value or URL, and log
 * failures. resolveSaveUri reserves a MediaStore entry for the task's folder and name, then writes
 * the resulting URI and display name back onto the task. scanMediaFile and updateImageMetadata
 * then refresh the stored size and image dimensions and ask the media scanner to index the file.
 */
package mark.via.download;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.valmeno.support.utils.DeviceQuirks;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import unnamed.DownloadStatus;
import unnamed.DownloadTask;

import mime.ContentDisposition;
import mime.MimeTypes;

import okhttp3.HttpUrl;

import util.MediaStoreUtils;

import executor.TaskExecutor;

import logging.Logger;

public abstract class DownloadFiles {

    /**
     * Changes the task only when a share link matches: the raw query parameter is removed, dl=1 is
     * set and the fragment is dropped. For example, "/s/abc/f.zip?raw=1#top" becomes
     * "/s/abc/f.zip?dl=1" on the same host. The task is then flagged as rewritten with mode 1, and
     * URLs that fail to parse are left alone.
     */
    public static void fixDropboxUrl(DownloadTask task) {
        HttpUrl raw = HttpUrl.parse(task.getUrl());
        if (raw == null) {
            return;
        }

        // A direct download host is resolved through the referer page URL
        if ("dl.dropboxusercontent.com".equals(raw.host())
                || raw.host().endsWith(".dl.dropboxusercontent.com")) {
            // Without a referer there is nothing to resolve, so a direct-content URL is kept
            // unchanged.
            if (task.getReferer() == null) return;
            // HttpUrl.parse yields null for an unparsable referer, which the null check below
            // catches.
            raw = HttpUrl.parse(task.getReferer());
        }

        // Rewrite Dropbox share links to direct download links
        if (raw != null) {
            final var host = raw.host();
            if (("www.dropbox.com".equals(host) || "dropbox.com".equals(host))
                    && (raw.encodedPath().startsWith("/scl/fi/")
                    || raw.encodedPath().startsWith("/s/"))) {

                final var url = raw.newBuilder()
                        .removeAllQueryParameters("raw")
                        .setQueryParameter("dl", "1")
                        .fragment(null)
                        .build()
                        .toString();
                task.setUrl(url);
                task.setRewritten(true);
                task.setMode(1);
            }
        }
    }

    /**
     * Returns the header-parsed name when there is one. Otherwise it strips the query from the
     * decoded first argument and passes the text after the first dot of the last path segment to
     * MimeTypes.fromExtension, with url as fallback. For example, "/files/report.pdf?x=1" gives
     * "pdf" and "a.tar.gz" gives "tar.gz"; a trailing slash, no slash or no dot returns url.
     */
    public static String extractFileName(String URI, String url) {
        final var parsedName = ContentDisposition.parseFileName(URI);
        if (parsedName != null) return parsedName;

        final var decoded = Uri.decode(URI);
        if (!isEmptyString(decoded)) {
            int qIdx = decoded.indexOf('?');
            final var clear = (qIdx > 0) ? decoded.substring(0, qIdx) : decoded;
            if (clear.endsWith("/")) return url;
            // lastIndexOf returns -1 when there is no slash, which makes idx 0 and skips the
            // extension lookup.
            int idx = clear.lastIndexOf('/')+1;
            if (idx > 0) {
                int idx2 = clear.indexOf('.', idx);
                if (idx2 > 0) {
                    // look up the MIME type from the extension of the last path segment
                    return MimeTypes.fromExtension(clear.substring(idx2 + 1), url);
                }
            }
        }
        return url;
    }

    public static boolean isEmptyString(final String st) {
        return st == null || st.isEmpty();
    }

    public static void logDownloadFailure(DownloadTask task) {
        // the referer is only logged when it differs from the download URL
        if (task == null || task.getUrl() == null || !DownloadStatus.isFailed(task.getStatus()))
            return;
        Logger.info("Failed to download: %s, referer: %s", task.getUrl(),
                (task.getUrl().equals(task.getReferer())
                        ? null : task.getReferer()));
        if (task.getThrowable() != null) {
            Logger.error(task.getThrowable());
        }
    }

    public static void scanMediaFile(final Context context, final Uri uri) {

        if (context == null || uri == null) return;

        // refresh the size and image dimensions stored in MediaStore in the background
        if (DeviceQuirks.hasMediaStoreQuirk() || DeviceQuirks.hasMediaScanQuirk()) {
            final var appCtx = context.getApplicationContext();
            // Runs on the shared task executor and the scan below does not wait for it. Completion
            // is ignored and any error is only logged.
            Completable.fromAction(() -> updateImageMetadata(appCtx, uri))
                    .subscribeOn(Schedulers.from(TaskExecutor.getExecutor()))
                    .subscribe(() -> {
                    }, error -> Logger.error(error));
        }

        if (MediaStoreUtils.isMediaFile(uri) && uri.getPath() != null) {
            MediaScannerConnection.scanFile(context, new String[]{uri.getPath()}, null, null);
        }
    }

    /**
     * Skipped below API 29, where MediaStore.Downloads does not exist, and for any URI outside the
     * external Downloads collection.
     */
    public static void updateImageMetadata(final Context ctx, final Uri uri) {
        if (ctx == null || uri == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        // only entries of the Downloads collection are updated
        final var mediaUri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL);
        // Scheme and authority must both match the collection URI, and the path must sit under it.
        // The trailing "/" rejects the collection URI itself.
        if (!mediaUri.getScheme().equals(uri.getScheme())
                || !mediaUri.getAuthority().equals(uri.getAuthority()))
            return;
        if (uri.getPath() == null
                || !uri.getPath().startsWith(mediaUri.getPath() + "/"))
            return;
        final var options = new BitmapFactory.Options();
        // Only the image header is read, so no pixel memory is allocated. For non-images outWidth
        // and outHeight stay non-positive and are not written.
        options.inJustDecodeBounds = true;
        try (final var pfd = ctx.getContentResolver().openFileDescriptor(uri, "r")) {
            if (pfd == null) return;
            BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, options);
            final var values = new ContentValues();
            if (options.outWidth > 0 && options.outHeight > 0) {
                values.put(MediaStore.Files.FileColumns.WIDTH, options.outWidth);
                values.put(MediaStore.Files.FileColumns.HEIGHT, options.outHeight);
            }
            // getStatSize returns -1 when the size is unknown, so only a real size is stored.
            long size = pfd.getStatSize();
            if (size >= 0) {
                values.put(MediaStore.Files.FileColumns.SIZE, size);
            }
            if (values.size() > 0)
                ctx.getContentResolver().update(uri, values, null, null);
        } catch (Exception e) {
            Logger.errorf(e, "Failed to update image metadata for uri: %s", uri);
        }
    }

    /**
     * Returns a status code: 2 when the task, its folder or its file name is missing; 0 when the
     * task's file path already exists; 3 when no MediaStore entry could be created. It returns 1
     * after a new entry was created, finalized and stored on the task along with its display name.
     */
    public static int resolveSaveUri(Context context,
                                     DownloadTask task, String fallbackFolder) {
        boolean hasUriInfo = task != null
                && !isEmptyString(task.getFolder())
                && !isEmptyString(task.getFileName());
        if (!hasUriInfo) {
            return 2;
        } else if (MediaStoreUtils.exists(context, task.getFilePath())) {
            return 0;
        }
        Uri downloadUri = MediaStoreUtils.createFileUri(context,
                task.getFolder(), task.getFileName(), task.getMimeType());
        if (downloadUri == null) {
            final String filename = task.getFileName();
            final int extIndex = filename.indexOf('.');
            // The retry name inserts "_" plus the current millis in hex before the first dot, so
            // "clip.tar.gz" at millis 255 becomes "clip_ff.tar.gz". A name without a dot gets the
            // suffix at the end.
            final String randomName = "_" + Long.toHexString(System.currentTimeMillis());
            final String testFilename = (extIndex > 0) ?
                    filename.substring(0, extIndex) + randomName + filename.substring(extIndex)
                    : filename + randomName;

            downloadUri = MediaStoreUtils.createFileUri(context,
                    task.getFolder(), testFilename, task.getMimeType());
            // The fallback folder is tried only when it differs from the task folder, first with
            // the original name and then with the suffixed one. The task folder is switched only
            // if one of these attempts succeeds.
            if (downloadUri == null && fallbackFolder != null
                    && !fallbackFolder.equals(task.getFolder())) {
                downloadUri = MediaStoreUtils.createFileUri(context,
                        fallbackFolder, filename, task.getMimeType());
                if (downloadUri == null) {
                    downloadUri = MediaStoreUtils.createFileUri(context,
                            fallbackFolder, testFilename, task.getMimeType());
                }
                if (downloadUri != null) {
                    task.setFolder(fallbackFolder);
                }
            }
        }
        if (downloadUri == null) {
            return 3;
        }

        // The entry is finalized before its URI and display name are recorded on the task.
        MediaStoreUtils.finalizeFile(context, downloadUri);

        task.setSavedUri(downloadUri);
        String displayName = MediaStoreUtils.getFileName(context, downloadUri);
        // Falls back to the task's file name and then to "Unknown", so the display name is never
        // null.
        if (displayName == null) {
            displayName = task.getFileName();
        }
        task.setDisplayName(displayName == null ? "Unknown" : displayName);
        return 1;
    }
}
