/*
 * Runs WebView file-upload requests: it builds a content-picker intent from the page's accept
 * types, may add a camera capture that writes into a file under the cache "uploads" folder exposed
 * through a FileProvider URI, and passes the intents to ChooserListener, which reports results
 * back through ScriptCallbacks. Only the request held in pendingRequest is live; newRequest
 * cancels the previous one, and the asynchronous steps check that their request is still the
 * pending one before acting. finishRequest clears the field and delivers the result, while a
 * camera result is checked on an IO thread first. Files older than a day are swept on each launch.
 */
package app.webview.client;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.WebChromeClient.FileChooserParams;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import logging.Logger;
import mime.MimeTypes;
import app.resources.ResourceIds;
import app.webclient.WebClientBase;
import com.valmeno.support.utils.ResourceUtils;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import mainthread.UiSchedulers;

import unnamed.BrowserWebView;
import unnamed.ScriptCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileChooserHandler extends WebClientBase {

    // Asks for the camera permission and launches intents for a result.
    public interface ChooserListener {
        void onPrepare(ScriptCallback callback);

        void onLaunch(Intent intent, ScriptCallback callback);
    }

    /**
     * Pairs the page's callback with the optional camera file and its content URI; a camera
     * request replaces the plain one in pendingRequest while keeping the same callback.
     */
    public final class PendingRequest {
        public final ScriptCallback callback;
        public final File tempFile; // null if not temporary
        public final Uri outputUri; // null if not temporary

        public PendingRequest(ScriptCallback callback, File tempFile, Uri outputUri) {
            this.callback = callback;
            this.tempFile = tempFile;
            this.outputUri = outputUri;
        }

        /**
         * Delivers the result, deleting the temporary file (if any) unless the result is OK.
         */
        public void onResult(ActivityResult result) {
            // A non-OK result means the camera output will not be used, so the file and its URI
            // grants are dropped on an IO thread; on OK the file is kept for the page to read.
            if (tempFile != null && result.getResultCode() != Activity.RESULT_OK) {
                revokeAndDelete();
            }

            callback.onResult(result);
        }

        public void revokeAndDelete() {
            Schedulers.io().scheduleDirect(() -> {
                context.revokeUriPermission(outputUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                deleteUploadFile(tempFile);
            });
        }

        /**
         * Returns an OK result for a non-empty photo file; otherwise deletes the file and
         * turns a result that points to it into a canceled one.
         */
        public ActivityResult resolveResult(ActivityResult result) {
            // Called on an IO thread from startChooser after the capture has returned, so the URI
            // grants are no longer needed.
            context.revokeUriPermission(outputUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // A readable non-empty file means the camera wrote a photo, so the result is rebuilt
            // to carry only its URI, whatever the picker returned.
            if (tempFile.isFile() && tempFile.canRead() && tempFile.length() > 0)
                return new ActivityResult(Activity.RESULT_OK, new Intent().setData(outputUri));

            deleteUploadFile(tempFile);

            // Otherwise the file has been deleted; if the returned data still points at the output
            // URI, as data or in any clip item, the result becomes canceled, and a result from
            // another picker passes through unchanged.
            Intent intent = result.getData();
            if (intent != null) {
                if (outputUri.equals(intent.getData()))
                    return new ActivityResult(Activity.RESULT_CANCELED, null);

                ClipData clip = intent.getClipData();
                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount(); ++i) {
                        if (outputUri.equals(clip.getItemAt(i).getUri()))
                            return new ActivityResult(Activity.RESULT_CANCELED, null);
                    }
                }
            }

            return result;
        }
    }

    public final Context context;
    public final ChooserListener listener;

    /**
     * The single live request; compared by identity throughout to tell whether a callback belongs
     * to a request that has been replaced.
     */
    public PendingRequest pendingRequest;

    public FileChooserHandler(Context context, ChooserListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public boolean openFileChooser(android.webkit.ValueCallback uploadFile, String acceptType, String capture) {
        // The one-Uri callback gets the data URI only for an OK result that carries data, and null
        // otherwise.
        PendingRequest request = newRequest(r -> {
            ActivityResult result = (ActivityResult) r;
            uploadFile.onReceiveValue(result.getResultCode() == Activity.RESULT_OK && result.getData() != null ? result.getData().getData() : null);
        });
        // A null request means cancelling the previous one started another request that now owns
        // the field, so this call only reports that it handled the event.
        if (request == null) return true;

        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            List<String> types = parseAcceptTypes(acceptType == null ? null : acceptType.split(","));
            boolean allowCamera = types.contains("image/*") || types.contains("image/jpeg");
            String title = context.getString(ResourceIds.file_chooser_title);
            // Any capture value other than empty or "filesystem" puts the camera first.
            boolean preferCamera = !TextUtils.isEmpty(capture) && !"filesystem".equals(capture);
            launchChooser(intent, title, allowCamera, preferCamera, request);
        } catch (Exception e) {
            Logger.error(e);
            // finishRequest passes the failure on as a canceled result, so the page's callback is
            // still answered.
            finishRequest(request, new ActivityResult(Activity.RESULT_CANCELED, null));
        }

        return true;
    }

    @Override
    public boolean onShowFileChooser(BrowserWebView view, android.webkit.ValueCallback filePathCallback, FileChooserParams params) {
        // FileChooserParams needs API 21, so older versions return false before any request is
        // created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;

        PendingRequest request = newRequest(r -> filePathCallback.onReceiveValue(parseResult((ActivityResult) r)));
        if (request == null) return true;

        try {
            Intent intent = params.createIntent();
            List<String> types = parseAcceptTypes(params.getAcceptTypes());
            Logger.debug("upload file, mime types: %s", types);
            if (types.isEmpty())
                intent.setType("*/*");
            else if (types.size() == 1)
                intent.setType(types.get(0));
            else {
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
            }

            CharSequence title = params.getTitle();
            if (TextUtils.isEmpty(title))
                title = context.getString(ResourceIds.file_chooser_title);

            int mode = params.getMode();
            // The camera is offered only in the open modes and only when an image type is
            // accepted, so save mode never gets it.
            boolean allowCamera = (mode == FileChooserParams.MODE_OPEN || mode == FileChooserParams.MODE_OPEN_MULTIPLE) &&
                    (types.contains("image/*") || types.contains("image/jpeg"));
            launchChooser(intent, title, allowCamera, params.isCaptureEnabled(), request);
        } catch (Exception e) {
            Logger.error(e);
            finishRequest(request, new ActivityResult(Activity.RESULT_CANCELED, null));
        }

        return true;
    }

    /**
     * Replaces the pending request with a new one and cancels the old one.
     *
     * @return null if canceling the old request has replaced the new one meanwhile.
     */
    public final PendingRequest newRequest(ScriptCallback callback) {
        // The old request's callback is called synchronously and may start a new upload itself,
        // replacing pendingRequest; the identity check afterwards notices that.
        PendingRequest request = new PendingRequest(callback, null, null);
        PendingRequest oldRequest = pendingRequest;
        pendingRequest = request;
        if (oldRequest != null)
            oldRequest.onResult(new ActivityResult(Activity.RESULT_CANCELED, null));
        if (pendingRequest != request)
            return null;
        return request;
    }

    public void cancelPending() {
        if (pendingRequest != null)
            finishRequest(pendingRequest, new ActivityResult(Activity.RESULT_CANCELED, null));
    }

    public final void launchChooser(Intent content, CharSequence title, boolean allowCamera, boolean preferCamera, PendingRequest request) {
        // The sweep of old uploads runs on an IO thread and does not hold up the launch.
        Schedulers.io().scheduleDirect(this::cleanOldUploads);

        Intent chooser = Intent.createChooser(content, title);
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The camera is offered only if some app handles ACTION_IMAGE_CAPTURE; below M, or with
        // the permission already held, the photo file is made at once; otherwise the listener
        // asks, and a denial falls back to the plain chooser.
        if (allowCamera && capture.resolveActivity(context.getPackageManager()) != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ResourceUtils.hasPermission(context, Manifest.permission.CAMERA))
                createPhotoAndLaunch(chooser, capture, preferCamera, request);
            else
                listener.onPrepare(granted -> {
                    if (pendingRequest != request)
                        return; // the request has been replaced meanwhile

                    if ((Boolean) granted)
                        createPhotoAndLaunch(chooser, capture, preferCamera, request);
                    else
                        startChooser(chooser, null, request);
                });
        } else
            startChooser(chooser, null, request);
    }

    // deletes uploads older than one day
    public final void cleanOldUploads() {
        File[] files = new File(context.getCacheDir(), "uploads").listFiles();
        if (files != null) {
            // The cutoff is now minus 86,400,000 ms, one day; only direct entries of the folder
            // are checked, and a missing folder lists as null and is skipped.
            long cutoff = System.currentTimeMillis() - 86400000L;
            for (File file : files) {
                if (file.lastModified() < cutoff)
                    deleteFileQuietly(file);
            }
        }
    }

    public final void createPhotoAndLaunch(Intent chooser, Intent capture, boolean preferCamera, PendingRequest request) {
        Single.fromCallable(() -> {
            File dir = new File(context.getCacheDir(), "uploads");
            // mkdirs can fail because another thread created the folder meanwhile, so isDirectory
            // is checked again before giving up.
            if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
                throw new IOException("Cannot create upload directory");

            // createTempFile picks a new unique name of the form photo-….jpg in the uploads
            // folder.
            File tempFile = File.createTempFile("photo-", ".jpg", dir);
            try {
                String authority = context.getPackageName() + ".provider";
                // getUriForFile throws when no provider with this authority can map the file, and
                // the temp file is then removed below.
                Uri outputUri = FileProvider.getUriForFile(context, authority, tempFile);
                return new PendingRequest(request.callback, tempFile, outputUri);
            } catch (Exception e) {
                // don't leave the temp file behind
                deleteFileQuietly(tempFile);
                throw e;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(UiSchedulers.mainThread())
                .subscribe(r -> {
                    // Compared with the plain request passed in, since r is a new object that is
                    // not yet pending.
                    if (pendingRequest != request) {
                        // the request has been replaced, drop the new file
                        r.revokeAndDelete();
                        return;
                    }

                    // From here on r is the pending request, so later checks and finishRequest
                    // must be given r, as startChooser is below.
                    pendingRequest = r; // new reference to the new request
                    capture.putExtra(MediaStore.EXTRA_OUTPUT, r.outputUri);
                    // The URI goes into EXTRA_OUTPUT and into ClipData together with read and
                    // write grant flags, so the capture app gets permission to write it.
                    capture.setClipData(ClipData.newRawUri("photo", r.outputUri));
                    capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent primary;
                    Intent secondary;
                    // With preferCamera the camera is launched first and the chooser is the
                    // fallback if that launch throws; otherwise the chooser lists the camera as an
                    // extra choice.
                    if (preferCamera) {
                        primary = capture;
                        secondary = chooser;
                    } else {
                        primary = chooser;
                        secondary = null;
                        // offer the camera inside the chooser
                        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
                    }

                    startChooser(primary, secondary, r);
                }, t -> {
                    Logger.error(t);

                    // request may have been replaced
                    if (pendingRequest != request)
                        return;
                    // Creating the file failed, so the plain chooser runs for the original, still
                    // pending request.
                    startChooser(chooser, null, request);
                });
    }

    public static void deleteUploadFile(File file) {
        deleteFileQuietly(file);
    }

    public static void deleteFileQuietly(File file) {
        // A false delete counts as a failure only if the file still exists, so a missing file
        // raises no warning.
        if (!file.delete() && file.exists())
            Logger.warn("Cannot delete upload photo");
    }

    public final void finishRequest(PendingRequest request, ActivityResult result) {
        // A replaced request was already cancelled by newRequest, so its late results are dropped
        // here.
        if (pendingRequest != request)
            return;
        // Cleared before the callback, so a new request started from inside the callback is not
        // overwritten.
        pendingRequest = null;
        request.onResult(result);
    }

    public final void startChooser(Intent primary, Intent fallback, PendingRequest request) {
        try {
            listener.onLaunch(primary, r -> {
                if (pendingRequest != request)
                    return; // the request has been replaced

                ActivityResult result = (ActivityResult) r;
                // An OK result for a camera request is checked on an IO thread, since
                // resolveResult touches the file, and is delivered on the main thread; an error
                // there becomes a canceled result.
                if (request.tempFile != null && result.getResultCode() == Activity.RESULT_OK) {
                    Single.fromCallable(() -> request.resolveResult(result))
                            .subscribeOn(Schedulers.io())
                            .observeOn(UiSchedulers.mainThread())
                            .subscribe(s -> finishRequest(request, s), t -> {
                                Logger.error(t);
                                finishRequest(request, new ActivityResult(Activity.RESULT_CANCELED, null));
                            });
                    return;
                }

                finishRequest(request, result);
            });
        } catch (Exception e) {
            Logger.error(e);
            // The fallback is tried once with no fallback of its own, so a second failure ends in
            // a canceled result.
            if (fallback != null)
                startChooser(fallback, null, request);
            else
                finishRequest(request, new ActivityResult(Activity.RESULT_CANCELED, null));
        }
    }

    public final Uri[] parseResult(ActivityResult result) {
        int resultCode = result.getResultCode();
        Intent data = result.getData();
        try {
            if (resultCode == Activity.RESULT_OK && data != null) {
                ClipData clipData = data.getClipData();
                // A multiple selection arrives as ClipData and each item's URI is returned, ahead
                // of getData; otherwise FileChooserParams.parseResult reads the single data URI,
                // or gives null for a non-OK result.
                if (clipData != null && clipData.getItemCount() > 0) {
                    Uri[] outputList = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < outputList.length; ++i)
                        outputList[i] = clipData.getItemAt(i).getUri();
                    return outputList;
                }
            }
            return FileChooserParams.parseResult(resultCode, data);
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }

    public static List<String> parseAcceptTypes(String[] mimeTypes) {
        List<String> types = new ArrayList<>();
        if (mimeTypes != null)
            for (String mimeType : mimeTypes) {
                if (mimeType == null)
                    continue;
                mimeType = mimeType.trim();
                if (mimeType.isEmpty())
                    continue;

                if (mimeType.charAt(0) == '.')
                    mimeType = MimeTypes.fromExtension(mimeType.substring(1), null);

                if (mimeType != null && !types.contains(mimeType)) // skip duplicates
                    types.add(mimeType);
            }
        return types;
    }
}
