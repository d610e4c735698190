/*
 * Runs the image actions offered for a page image: view, scan for a QR code, save to the picture
 * library, copy to the clipboard, and open a reverse image search. Each action calls loadImage
 * with a bit flag. Local files and cached files go straight to handleImage. Otherwise imageCache
 * keeps a pending entry with the flags, page URL and user agent, and the image arrives either
 * through injected page script (then downloadIfNeeded) or through downloadImage directly.
 * pendingUrl carries a save request across the storage permission prompt, and onDestroy clears both it and
 * the pending entries.
 */
package mark.via.browser;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.util.Base64;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebSettings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import app.url.UrlHelper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valmeno.support.utils.FragmentUtils;
import com.valmeno.support.utils.Toasts;

import dialog.DialogBuilder;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

import logging.Logger;

import mainthread.UiSchedulers;

import mime.MimeTypes;

import org.json.JSONObject;

import rx.LifecycleScopes;

import unnamed.BrowserWebView;
import unnamed.ImageActionIcons;
import unnamed.ImageActionStrings;

/**
 * The constructor observes the fragment's lifecycle; onDestroy drops the pending requests.
 */
final class PageImageActions implements DefaultLifecycleObserver {
    public final Fragment fragment;
    public final BrowserFragment controller;
    public final AddressBar addressBar;
    public final Supplier<BrowserWebView> webViewSupplier;
    public final Supplier<String> secretSupplier;
    public final ActivityResultLauncher<String> permissionRequester;
    /**
     * Maps URLs to downloaded files and to pending entries whose flags build up until a result
     * arrives; each failure path calls takeFlags so that no entry is left behind.
     */
    public final ImageCache imageCache = new ImageCache();
    /**
     * Holds the URL of a save waiting on the permission result; it is null at all other times and
     * is cleared by both permission callbacks, by a failed request and by onDestroy.
     */
    public String pendingUrl;

    public PageImageActions(
            Fragment fragment,
            BrowserFragment controller,
            AddressBar addressBar,
            Supplier<BrowserWebView> webViewSupplier,
            Supplier<String> secretSupplier
    ) {
        this.fragment = fragment;
        this.controller = controller;
        this.addressBar = addressBar;
        this.webViewSupplier = webViewSupplier;
        this.secretSupplier = secretSupplier;
        // The first callback resumes the save with flag 4. The URL is cleared before loadImage, so
        // a new request started during the load keeps its own URL. The second callback drops the
        // URL and passes ImageActionStrings.storagePermissionDenied to Toasts.show.
        permissionRequester = fragment.registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            String url = pendingUrl;
            pendingUrl = null;
            if (granted) {
                loadImage(url, 4);
            } else {
                Toasts.show(fragment.requireContext(), ImageActionStrings.storagePermissionDenied);
            }
        });
        FragmentUtils.observe(fragment, this);
    }

    /**
     * Requires getView() to be non-null and the getViewLifecycleOwner() lifecycle to be short of DESTROYED; loadImage,
     * saveImage and showSearchMenu return early otherwise.
     */
    public final boolean isFragmentAlive() {
        return fragment.getView() != null && fragment.getViewLifecycleOwner().getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED;
    }

    public final void loadImage(String url, int flags) {
        if (!isFragmentAlive() || TextUtils.isEmpty(url)) {
            return;
        }
        // File URLs are read in place from the path of the parsed URI, with no
        // cache lookup and no pending entry.
        if (UrlHelper.instance.isFileUrl(url)) {
            handleImage(url, new File(Uri.parse(url).getPath()), flags);
            return;
        }
        File cached = imageCache.getCachedFile(url);

        if (cached != null) {
            handleImage(url, cached, flags);
            return;
        }

        // A null entry ends the call, so this call starts no fetch.
        ImageCache.PendingImage pending = imageCache.requestEntry(url, flags);
        if (pending == null) {
            return;
        }
        // This is the same test downloadImage applies to its data argument, so such a URL is
        // passed as its own data and decoded without any network request.
        if (UrlHelper.instance.isDataUrl(url)) {
            downloadImage(url, url);
            return;
        }
        BrowserWebView webView = webViewSupplier.get();
        // Without a web view nothing can fetch the image, so takeFlags removes the entry created
        // above.
        if (webView == null) {
            imageCache.takeFlags(url);
            return;
        }
        // downloadImage later sends the page URL as the Referer, and the user agent as the
        // User-Agent header.
        pending.url = webView.getUrl();
        pending.userAgent = webView.getSettings().getUserAgentString();

        // An image of the page's own origin is fetched by the page itself. The script reads
        // the response as a data URL and posts JSON with action 119, the URL and the data (an
        // empty string on a non-200 status or an error) through window.via.postMessage. Otherwise
        // the image is downloaded natively.
        if (TabUtils.isSameOrigin(webView.getUrl(), url)) {
            String javascript = "javascript:(function(){var n=\"__URL__\",e=new XMLHttpRequest;e.open(\"GET\",n,!0);e.responseType=\"blob\";e.onload=function(){if(200===e.status){var a=new FileReader;a.onloadend=function(){window.via.postMessage(\"__SECRET__\",JSON.stringify({action:119,url:n,data:a.result}))};a.readAsDataURL(e.response)}else window.via.postMessage(\"__SECRET__\",JSON.stringify({action:119,url:n,data:\"\"}))};e.onerror=function(){window.via.postMessage(\"__SECRET__\",JSON.stringify({action:119,url:n,data:\"\"}))};e.send()})();";
            // Replacing the quoted placeholder together with its quotes lets JSONObject.quote
            // supply an escaped string literal, so quotes or backslashes in the URL cannot break
            // the script.
            webView.loadUrl(javascript.replace("\"__URL__\"", JSONObject.quote(url)).replace("\"__SECRET__\"", JSONObject.quote(secretSupplier.get())));
        } else {
            downloadImage(url, null);
        }
        // Runs on both branches, after the fetch has started rather than after it ends.
        Toasts.show(fragment.requireContext(), ImageActionStrings.imageLoading, ImageActionIcons.loading);
    }

    public void saveImage(String url) {
        if (!isFragmentAlive() || TextUtils.isEmpty(url)) {
            return;
        }
        // The write permission is checked only on API 23 to 28: older versions grant it at
        // install, and from 29 saveToMediaStore inserts through MediaStore under a relative path
        // instead.
        if (Build.VERSION.SDK_INT < 29
                && Build.VERSION.SDK_INT >= 23
                && ContextCompat.checkSelfPermission(fragment.requireContext(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            pendingUrl = url;
            try {
                permissionRequester.launch("android.permission.WRITE_EXTERNAL_STORAGE");
                return;
            } catch (Exception error) {
                // Clearing the URL keeps a later permission result from saving a stale request.
                pendingUrl = null;
                Logger.error(error);
                return;
            }
        }
        loadImage(url, 4);
    }

    /**
     * Copies the file into Pictures/Via and returns a Pair built from the new URI and MIME type, or
     * null on any failure; every failure after the target exists deletes it in the finally block.
     */
    public final Pair<Uri, String> saveToMediaStore(Context context, File source, String url) {
        if (!source.isFile()) {
            return null;
        }

        String type = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(source).toString());
        type = type.isEmpty() ? null : type;
        String mime = MimeTypes.fromExtension(type, "image/*");
        String requestedName = URLUtil.guessFileName(url, null, mime);
        // A short wrong suffix is replaced with the detected type. Example: type "png" and name
        // "photo.jpg" give typeSuffix 5 and 9 - 3 = 6; since 5 > 3 and "jpg" differs from "png",
        // the name becomes "photo.png". A suffix of five or more characters fails the test and is
        // kept.
        int typeSuffix = requestedName.lastIndexOf('.');
        if (type != null && typeSuffix > 0) {
            int nameSuffixLength = requestedName.length() - type.length();
            if (typeSuffix > nameSuffixLength - 3 && !type.equals(requestedName.substring(typeSuffix + 1))) {
                requestedName = requestedName.substring(0, typeSuffix + 1) + type;
            }
        }

        Uri uri = null;
        // Once the image has been copied, the new entry is kept even if a later step fails
        boolean completed = false;
        try {
            OutputStream target;
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, requestedName);
                values.put(MediaStore.Images.Media.MIME_TYPE, mime);
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Via");
                uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return null;
                }
                // From API 29 the entry is inserted first and filled through the resolver; older
                // versions write a file directly, under a name not yet taken in that directory.
                target = context.getContentResolver().openOutputStream(uri);
            } else {
                File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Via");
                directory.mkdirs();
                File targetFile = new File(directory, requestedName);
                for (int i = 1; targetFile.exists(); i++) {
                    targetFile = new File(directory, i + "-" + requestedName);
                }
                uri = Uri.fromFile(targetFile);
                target = new FileOutputStream(targetFile);
            }
            // Both streams are closed even on failure. A null stream returns null with completed
            // still false, so the finally block removes the empty entry.
            try (OutputStream outputStream = target; InputStream inputStream = context.getContentResolver().openInputStream(Uri.fromFile(source))) {
                if (outputStream == null || inputStream == null) {
                    return null;
                }
                byte[] buffer = new byte[8192];
                for (int n; (n = inputStream.read(buffer)) > 0; ) {
                    outputStream.write(buffer, 0, n);
                }
                outputStream.flush();
            }
            completed = true;
            if ("file".equals(uri.getScheme())) {
                MediaScannerConnection.scanFile(context, new String[]{uri.getPath()}, null, null);
            }
            return Pair.create(uri, mime);
        } catch (Exception error) {
            Logger.error(error);
            return null;
        } finally {
            if (!completed && uri != null) {
                if ("file".equals(uri.getScheme())) {
                    new File(uri.getPath()).delete();
                } else {
                    context.getContentResolver().delete(uri, null, null);
                }
            }
        }
    }

    public void scanQrCode(String url) {
        loadImage(url, 2);
    }

    /**
     * Decodes a bitmap from the URI in the background, recycles it once decodeQr has produced the
     * text, and shows a dialog with the result, or ImageActionStrings.qrNotFound when the text is empty.
     */
    public final void decodeQrCode(Uri uri) {
        Context context = fragment.requireContext();
        Single.fromCallable(() -> {
            try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                String result = decodeQr(bitmap);

                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                return result;
            } catch (IOException error) {
                Logger.error(error);
            }
            // Reached after an IOException; the empty string leads to the ImageActionStrings.qrNotFound message.
            return "";
        }).subscribeOn(Schedulers.io()).observeOn(UiSchedulers.mainThread()).to(LifecycleScopes.<String>from(fragment.getViewLifecycleOwner())).subscribe(result -> {
            if (result == null || result.isEmpty()) {
                Toasts.show(fragment.requireContext(), ImageActionStrings.qrNotFound, ImageActionIcons.error);
                return;
            }
            // Offers cancel, copy (with the text) and a third button whose label depends on
            // whether the text is a URL. That button opens the text, as a URL or a search.
            DialogBuilder.create(fragment.requireContext()).setTitle(ImageActionStrings.qrResultTitle).setMessage(result).setNegativeButton(android.R.string.cancel, (View.OnClickListener) null).setNeutralButton(android.R.string.copy, view -> Toasts.copyText(fragment.requireContext(), result, ImageActionStrings.textCopied)).setPositiveButton(UrlHelper.instance.isValidUrl(result) ? ImageActionStrings.openUrl : ImageActionStrings.searchText, (v, w) -> {
                String target = UrlHelper.instance.normalizeUrl(result, addressBar.engine().getUrl());
                controller.loadUrl(target);
            }).show();
        }, error -> Logger.error(error));
    }

    public void showSearchMenu(final String url, int x, int y) {
        if (!isFragmentAlive()) {
            return;
        }
        // Items 6 and 7 are listed only in Chinese; every item id selects a URL prefix below.
        boolean hideBaidu = !"zh".equals(Locale.getDefault().getLanguage());
        final List<DialogBuilder.Item> items = new ArrayList<>();

        items.add(new DialogBuilder.Item(2, fragment.getString(ImageActionStrings.searchGoogleLens)));
        items.add(new DialogBuilder.Item(3, fragment.getString(ImageActionStrings.searchBing)));
        items.add(new DialogBuilder.Item(4, fragment.getString(ImageActionStrings.searchTinEye)));
        items.add(new DialogBuilder.Item(5, fragment.getString(ImageActionStrings.searchYandex)));

        if (!hideBaidu) {
            items.add(new DialogBuilder.Item(6, fragment.getString(ImageActionStrings.searchBaidu)));
            items.add(new DialogBuilder.Item(7, fragment.getString(ImageActionStrings.search360)));
        }

        items.add(new DialogBuilder.Item(8, fragment.getString(ImageActionStrings.searchSauceNao)));
        items.add(new DialogBuilder.Item(9, fragment.getString(ImageActionStrings.searchIqdb)));
        items.add(new DialogBuilder.Item(10, fragment.getString(ImageActionStrings.search3dIqdb)));
        items.add(new DialogBuilder.Item(11, fragment.getString(ImageActionStrings.searchTraceMoe)));
        items.add(new DialogBuilder.Item(12, fragment.getString(ImageActionStrings.searchAscii2d)));

        DialogBuilder.create(fragment.requireContext()).setTitle(ImageActionStrings.searchImageTitle).setItems(items, (view, position, id) -> {
            // This value stays in place for an unknown id, so the first prefix is the fallback.
            String engine = "https://lens.google.com/uploadbyurl?url=";

            switch ((int) id) {
                case 2:
                    engine = "https://lens.google.com/uploadbyurl?url=";
                    break;
                case 3:
                    engine = "https://www.bing.com/images/search?view=detailv2&iss=sbi&form=SBIVSP&sbisrc=UrlPaste&q=imgurl:";
                    break;
                case 4:
                    engine = "https://tineye.com/search/?url=";
                    break;
                case 5:
                    engine = "https://yandex.com/images/touch/search?family=yes&rpt=imageview&url=";
                    break;
                case 6:
                    engine = "https://graph.baidu.com/details?isfromtusoupc=1&tn=pc&carousel=0&promotion_name=pc_image_shituindex&extUiData%5bisLogoShow%5d=1&image=";
                    break;
                case 7:
                    engine = "https://st.so.com/r?img_url=";
                    break;
                case 8:
                    engine = "https://saucenao.com/search.php?db=999&url=";
                    break;
                case 9:
                    engine = "https://iqdb.org/?url=";
                    break;
                case 10:
                    engine = "https://3d.iqdb.org/?url=";
                    break;
                case 11:
                    engine = "https://trace.moe/?url=";
                    break;
                case 12:
                    engine = "https://ascii2d.net/search/url/";
                    break;
                default:
                    break;
            }
            controller.loadUrl(new StringBuilder(engine).append(Uri.encode(url)).toString());
        }).show();
    }

    public void viewImage(String url) {
        loadImage(url, 1);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        // Drops the pending entries, so a download finishing later finds zero flags and is neither
        // cached nor acted on.
        imageCache.clearPending();
        pendingUrl = null;
    }

    // Flags: 1 view, 2 scan QR code, 4 save to pictures, 8 copy to clipboard
    public final void handleImage(String url, File file, int flags) {
        Uri fileUri;
        // Flags combine; for example, 12 saves and copies. The save is started asynchronously, so
        // the steps below can run before it finishes.
        if ((flags & 4) != 0) {
            Context context = fragment.requireContext();
            Single.fromCallable(() -> Optional.ofNullable(saveToMediaStore(context, file, url)))
                    .subscribeOn(Schedulers.io())
                    .observeOn(UiSchedulers.mainThread())
                    .to(LifecycleScopes.<Optional<Pair<Uri, String>>>from(fragment.getViewLifecycleOwner()))
                    .subscribe(result -> {
                        // saveToMediaStore returns null on failure; only a present pair leads to
                        // the message whose action opens the saved image.
                        if (result.isPresent()) {
                            Pair<Uri, String> info = result.get();
                            Toasts.showAction(fragment.requireContext(), ImageActionStrings.imageSaved, ImageActionIcons.saved, ImageActionStrings.viewImage, view -> {
                                try {
                                    fragment.startActivity(viewIntent(info.first, info.second));
                                } catch (Exception error) {
                                    Logger.error(error);
                                    Toasts.show(fragment.requireContext(), ImageActionStrings.imageActionFailed, ImageActionIcons.error);
                                }
                            });
                        } else {
                            Toasts.show(fragment.requireContext(), ImageActionStrings.imageActionFailed, ImageActionIcons.error);
                        }
                    }, error -> Logger.error(error));
        }

        fileUri = Uri.fromFile(file);

        if ((flags & 8) != 0) {
            copyFileToClipboard(file);
        }
        if ((flags & 1) != 0) {
            int typeSuffix = file.getName().lastIndexOf('.');
            String mime = "image/*";

            if (typeSuffix > 0) {
                mime = MimeTypes.fromExtension(file.getName().substring(typeSuffix + 1), "image/*");
            }
            try {
                fragment.startActivity(viewIntent(FileProvider.getUriForFile(fragment.requireContext(), fragment.requireContext().getPackageName() + ".provider", file), mime));
            } catch (Exception error) {
                Logger.error(error);
                Toasts.show(fragment.requireContext(), ImageActionStrings.imageActionFailed, ImageActionIcons.error);
            }
        }
        if ((flags & 2) != 0) {
            decodeQrCode(fileUri);
        }
    }

    public void copyImage(String url) {
        loadImage(url, 8);
    }


    public final void copyFileToClipboard(File file) {
        Context context = fragment.requireContext();
        try {
            if (file.isFile() && file.canRead()) {
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboardManager != null) {
                    // The authority is the package name plus ".provider"; a missing, unreadable
                    // file or any exception falls through to the ImageActionStrings.imageActionFailed message.
                    Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
                    ClipData clip = ClipData.newUri(context.getContentResolver(), fragment.getString(ImageActionStrings.imageClipLabel), uri);
                    clipboardManager.setPrimaryClip(clip);
                    Toasts.show(context, ImageActionStrings.imageCopied, ImageActionIcons.copied);
                    return;
                }
            }
        } catch (Exception error) {
            Logger.error(error);
        }
        Toasts.show(context, ImageActionStrings.imageActionFailed, ImageActionIcons.error);
    }


    /**
     * Writes the image into the cache directory "images/images-v2", then hands it to handleImage with the
     * flags gathered by then. dataUrl is null for a plain download, the URL itself when it passed
     * the data URL test, or the data posted back from the page.
     */
    public final void downloadImage(String url, String dataUrl) {
        // A null result means no entry could be claimed for this URL, so no second download
        // starts.
        ImageCache.PendingImage pending = imageCache.claimPending(url);
        if (pending == null) {
            return;
        }
        Context context = fragment.requireContext();
        Single.fromCallable(() -> {
            // The FileProvider shares the cache's images/ folder.
            File cacheDir = new File(context.getCacheDir(), "images");
            boolean isBase64 = UrlHelper.instance.isDataUrl(dataUrl);
            boolean isImage = isBase64 || UrlHelper.instance.isHttpOrHttps(url);

            if (!isImage) {
                throw new IOException("Unsupported image URL");
            }

            String mime = isBase64 ? dataUrl.substring(5, Math.max(5, dataUrl.indexOf(';'))) : MimeTypes.fromExtension(MimeTypeMap.getFileExtensionFromUrl(url), "image/*");
            String extension = MimeTypes.toExtension(mime);

            // Only decoded data gets the "png" fallback; a network download may pass a null
            // extension on to writeImageFile.
            if (isBase64 && extension == null) {
                extension = "png";
            }

            // The callback fills the file that writeImageFile provides and cannot declare checked
            // exceptions, so sneakyThrow passes them on unchanged.
            return ImageCache.writeImageFile(new File(cacheDir, "images-v2"), extension, file -> {
                try {
                    if (isBase64) {
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            int comma = dataUrl.indexOf(',');
                            if (comma < 0 || !dataUrl.substring(0, comma).endsWith(";base64")) {
                                throw new IOException("Cannot decode image data");
                            }
                            out.write(Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT));
                            out.flush();
                        }
                    } else {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        if (pending.url != null) {
                            connection.setRequestProperty("Referer", pending.url);
                        }
                        // Falls back to the default user agent when none was captured, as in the
                        // data URL path where the pending fields are never set.
                        connection.setRequestProperty("User-Agent", TextUtils.isEmpty(pending.userAgent) ? WebSettings.getDefaultUserAgent(context) : pending.userAgent);
                        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                throw new IOException("Cannot download image: " + url);
                            }
                            byte[] buffer = new byte[8192];
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                out.write(buffer, 0, n);
                            }
                        } finally {
                            connection.disconnect();
                        }
                    }
                } catch (Throwable error) {
                    throw sneakyThrow(error);
                }
            });

        }).subscribeOn(Schedulers.io()).observeOn(UiSchedulers.mainThread()).to(LifecycleScopes.<File>from(fragment.getViewLifecycleOwner())).subscribe(file -> {
            // Zero flags mean the entry was removed during the download, so the file is neither
            // cached nor used.
            int flags = imageCache.takeFlags(url);
            if (flags == 0) {
                return;
            }
            imageCache.putFile(url, file);
            handleImage(url, file, flags);
        }, error -> {
            // Removing the entry lets a later request for the same URL start again.
            imageCache.takeFlags(url);
            Logger.error(error);
            Toasts.show(context, ImageActionStrings.imageActionFailed, ImageActionIcons.error);
        });
    }

    /**
     * Returns false when no entry waits for this URL, and true once the URL is handled, whether it
     * is downloaded or rejected.
     */
    public boolean downloadIfNeeded(String url, String dataUrl) {
        if (imageCache.getFlags(url) == 0) {
            return false;
        }

        // Empty data from the page is usable only for an http(s) URL, which is then downloaded
        // natively; otherwise the entry is dropped and ImageActionStrings.imageUnavailable is shown.
        if (TextUtils.isEmpty(dataUrl) && !UrlHelper.instance.isHttpOrHttps(url)) {
            imageCache.takeFlags(url);
            Toasts.show(fragment.requireContext(), ImageActionStrings.imageUnavailable, ImageActionIcons.error);
        } else {
            downloadImage(url, dataUrl);
        }
        return true;
    }

    // Rethrows checked exceptions from callbacks that cannot declare them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private Intent viewIntent(Uri uri, String mime) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * The text of the QR code in the bitmap, or "" when it holds none.
     */
    static String decodeQr(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (Exception e) {
            return "";
        }
    }
}
