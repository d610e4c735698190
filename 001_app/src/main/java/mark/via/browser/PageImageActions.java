/*
 * Runs the image actions offered for a page image: view, scan for a QR code, save to the picture
 * library, copy to the clipboard, and open a reverse image search. Each action calls loadImage
 * with a bit flag. Local files and cached files go straight to handleImage. Otherwise imageCache
 * keeps a pending entry with the flags, page URL and user agent, and the image arrives either
 * through injected page script (then downloadIfNeeded) or through downloadImage directly.
 * pendingUrl carries a save request across the storage permission prompt, and i clears both it and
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

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.valmeno.support.utils.FragmentUtils;
import com.valmeno.wormhole.UserAgentPreset;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unnamed.a6;
import unnamed.ar3;
import unnamed.bz3;
import unnamed.c6;
import unnamed.cx3;
import unnamed.cy1;
import unnamed.d63;
import unnamed.e5;
import unnamed.fo2;
import unnamed.i51;
import unnamed.k50;
import unnamed.lb3;
import unnamed.lg2;
import unnamed.m62;
import unnamed.m7;
import unnamed.n53;
import unnamed.o61;
import unnamed.oh2;
import unnamed.op0;
import unnamed.ov;
import unnamed.p72;
import unnamed.q32;
import unnamed.qg3;
import unnamed.rp0;
import unnamed.sm1;
import unnamed.tg0;
import unnamed.tq1;
import unnamed.tr0;
import unnamed.tz;
import unnamed.uq2;
import unnamed.vd3;
import unnamed.wj0;
import unnamed.x2;
import unnamed.xa2;
import unnamed.xg2;
import unnamed.xj0;
import unnamed.yd2;
import unnamed.yk3;
import unnamed.yr0;

/**
 * The constructor passes this instance and the fragment to FragmentUtils.f; every xj0 override
 * except i only forwards to wj0.
 */
final class PageImageActions implements xj0 {
    public final Fragment fragment;
    public final ov controller;
    public final yd2 settings;
    public final vd3 webViewSupplier;
    public final vd3 secretSupplier;
    public final x2 permissionRequester;
    /**
     * Maps URLs to downloaded files and to pending entries whose flags build up until a result
     * arrives; each failure path calls takeFlags so that no entry is left behind.
     */
    public final ImageCache imageCache = new ImageCache();
    /**
     * Holds the URL of a save waiting on the permission result; it is null at all other times and
     * is cleared by both permission callbacks, by a failed request and by i.
     */
    public String pendingUrl;

    public PageImageActions(
            Fragment fragment,
            ov controller,
            yd2 settings,
            vd3 webViewSupplier,
            vd3 secretSupplier
    ) {
        this.fragment = fragment;
        this.controller = controller;
        this.settings = settings;
        this.webViewSupplier = webViewSupplier;
        this.secretSupplier = secretSupplier;
        // The first callback resumes the save with flag 4. The URL is cleared before loadImage, so
        // a new request started during the load keeps its own URL. The second callback drops the
        // URL and passes oh2.Na to xa2.f.
        permissionRequester = xa2.e(fragment, () -> {
            String url = pendingUrl;
            pendingUrl = null;
            loadImage(url, 4);
        }, () -> {
            pendingUrl = null;
            xa2.f(fragment.H(), oh2.Na);
        });
        FragmentUtils.f(fragment, this);
    }

    /**
     * Requires a1() to be non-null and the b1() lifecycle to be short of DESTROYED; loadImage,
     * saveImage and showSearchMenu return early otherwise.
     */
    public final boolean isFragmentAlive() {
        return fragment.a1() != null && fragment.b1().h0().getCurrentState() != Lifecycle.State.DESTROYED;
    }

    public final void loadImage(String url, int flags) {
        if (!isFragmentAlive() || TextUtils.isEmpty(url)) {
            return;
        }
        // URLs accepted by ar3.a.m are read in place from the path of the parsed URI, with no
        // cache lookup and no pending entry.
        if (ar3.a.m(url)) {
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
        ar3 urls = ar3.a;
        // This is the same test downloadImage applies to its data argument, so such a URL is
        // passed as its own data and decoded without any network request.
        if (urls.l(url)) {
            downloadImage(url, url);
            return;
        }
        a6 webViewFactory = (a6) webViewSupplier.get();
        c6 webView = null;

        if (webViewFactory == null) {
            webView = null;
        } else {
            webView = webViewFactory.o();
        }
        // Without a web view nothing can fetch the image, so takeFlags removes the entry created
        // above.
        if (webView == null) {
            imageCache.takeFlags(url);
            return;
        }
        // The page URL comes from the factory, not the web view; downloadImage later sends it
        // through request.N, and the user agent as the User-Agent header.
        pending.url = webViewFactory.getUrl();
        pending.userAgent = webView.getSettings().getUserAgentString();

        // When controller.b1 accepts the page, the page fetches the image itself. The script reads
        // the response as a data URL and posts JSON with action 119, the URL and the data (an
        // empty string on a non-200 status or an error) through window.via.postMessage. Otherwise
        // the image is downloaded natively.
        if (controller.b1(webView.getUrl())) {
            String javascript = "javascript:(function(){var n=\"__URL__\",e=new XMLHttpRequest;e.open(\"GET\",n,!0);e.responseType=\"blob\";e.onload=function(){if(200===e.status){var a=new FileReader;a.onloadend=function(){window.via.postMessage(\"__SECRET__\",JSON.stringify({action:119,url:n,data:a.result}))};a.readAsDataURL(e.response)}else window.via.postMessage(\"__SECRET__\",JSON.stringify({action:119,url:n,data:\"\"}))};e.onerror=function(){window.via.postMessage(\"__SECRET__\",JSON.stringify({action:119,url:n,data:\"\"}))};e.send()})();";
            // Replacing the quoted placeholder together with its quotes lets JSONObject.quote
            // supply an escaped string literal, so quotes or backslashes in the URL cannot break
            // the script.
            cx3.g(webView, javascript.replace("\"__URL__\"", JSONObject.quote(url)).replace("__SECRET__", (CharSequence) secretSupplier.get()));
        } else {
            downloadImage(url, null);
        }
        // Runs on both branches, after the fetch has started rather than after it ends.
        lg2.q(fragment.H(), oh2.xi, xg2.D0);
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
                && !k50.g(fragment.H(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            pendingUrl = url;
            try {
                permissionRequester.a("android.permission.WRITE_EXTERNAL_STORAGE");
                return;
            } catch (Exception error) {
                // Clearing the URL keeps a later permission result from saving a stale request.
                pendingUrl = null;
                yk3.j(error);
                return;
            }
        }
        loadImage(url, 4);
    }

    /**
     * Copies the file into Pictures/Via and returns a p72 built from the new URI and MIME type, or
     * null on any failure; every failure after the target exists deletes it in the finally block.
     */
    public final p72 saveToMediaStore(Context context, File source, String url) {
        if (!source.isFile()) {
            return null;
        }

        String type = o61.t(source.getPath());
        String mime = cy1.c(type, "image/*");
        String requestedName = tr0.b(url, null, mime);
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
                // versions write a file directly, with its name chosen by o61.K for that
                // directory.
                target = context.getContentResolver().openOutputStream(uri);
            } else {
                File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Via");
                String name = o61.K(directory.getAbsolutePath(), requestedName);
                File targetFile = new File(directory, name);
                uri = Uri.fromFile(targetFile);
                target = new FileOutputStream(targetFile);
            }
            // Both streams are closed even on failure. A null stream returns null with completed
            // still false, so the finally block removes the empty entry.
            try (OutputStream outputStream = target; InputStream inputStream = i51.i(context, Uri.fromFile(source))) {
                if (outputStream == null || inputStream == null) {
                    return null;
                }
                lb3.a(inputStream, outputStream);
                outputStream.flush();
            }
            completed = true;
            yr0.g(context, uri);
            return p72.a(uri, mime);
        } catch (Exception error) {
            yk3.j(error);
            return null;
        } finally {
            if (!completed && uri != null) {
                i51.e(context, uri);
            }
        }
    }

    public void scanQrCode(String url) {
        loadImage(url, 2);
    }

    /**
     * Decodes a bitmap from the URI in the n53.j callable, recycles it once bz3.c has produced the
     * text, and shows a dialog with the result, or oh2.Za when the text is null or empty.
     */
    public final void decodeQrCode(Uri uri) {
        Context context = fragment.H();
        ((d63) n53.j(() -> {
            try (InputStream inputStream = i51.i(context, uri)) {
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                String result = bz3.c(bitmap);

                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                return result;
            } catch (IOException error) {
                yk3.j(error);
            }
            // Reached after an IOException; the empty string leads to the oh2.Za message.
            return "";
        }).q(uq2.c()).n(e5.b()).r(fo2.a(fragment.b1()))).a(given -> {
            String result = (String) given;
            if (result == null || result.isEmpty()) {
                lg2.q(fragment.H(), oh2.Za, xg2.f2);
                return;
            }
            // Offers cancel, copy (lg2.b with the text) and a third button whose label depends on
            // ar3.a.v. That button passes ar3.a.x(result, settings.Y0()) to controller.f1.
            com.valmeno.support.dialog.a.l(fragment.H()).e0(oh2.ab).K(result).P(android.R.string.cancel, null).T(android.R.string.copy, view -> lg2.b(fragment.H(), result, oh2.Ng)).X(ar3.a.v(result) ? oh2.W : oh2.pc, (v, w) -> {
                String target = ar3.a.x(result, settings.Y0());
                controller.f1(target, true);
            }).g0();
        }, error -> yk3.j((Throwable) error));
    }

    public void showSearchMenu(final String url, int x, int y) {
        if (!isFragmentAlive()) {
            return;
        }
        // Items 6 and 7 are listed only when tz.f() or m7.f() is true; every item id selects a URL
        // prefix below.
        boolean hideBaidu = !tz.f() && !m7.f();
        final List<com.valmeno.support.dialog.a.g> items = new ArrayList<>();

        items.add(new com.valmeno.support.dialog.a.g(2, fragment.X0(oh2.m6)));
        items.add(new com.valmeno.support.dialog.a.g(3, fragment.X0(oh2.y1)));
        items.add(new com.valmeno.support.dialog.a.g(4, fragment.X0(oh2.ng)));
        items.add(new com.valmeno.support.dialog.a.g(5, fragment.X0(oh2.Gi)));

        if (!hideBaidu) {
            items.add(new com.valmeno.support.dialog.a.g(6, fragment.X0(oh2.x1)));
            items.add(new com.valmeno.support.dialog.a.g(7, fragment.X0(oh2.q6)));
        }

        items.add(new com.valmeno.support.dialog.a.g(8, fragment.X0(oh2.Sb)));
        items.add(new com.valmeno.support.dialog.a.g(9, fragment.X0(oh2.w7)));
        items.add(new com.valmeno.support.dialog.a.g(10, fragment.X0(oh2.v7)));
        items.add(new com.valmeno.support.dialog.a.g(11, fragment.X0(oh2.Ci)));
        items.add(new com.valmeno.support.dialog.a.g(12, fragment.X0(oh2.n1)));

        com.valmeno.support.dialog.a.l(fragment.H()).e0(oh2.nc).D(items, (view, position, id) -> {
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
            controller.f1(new StringBuilder(engine).append(Uri.encode(url)).toString(), true);
        }).h0(x, y);
    }

    public void viewImage(String url) {
        loadImage(url, 1);
    }

    @Override
    public void i(tq1 owner) {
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
            Context context = fragment.H();
            ((d63) n53.j(() -> m62.f(saveToMediaStore(context, file, url)))
                    .q(uq2.c())
                    .n(e5.b())
                    .r(fo2.a(fragment.b1())))
                    .a(given -> {
                        m62 result = (m62) given;
                        // saveToMediaStore returns null on failure; only a present p72 leads to
                        // the message whose action opens info.a with MIME type info.b.
                        if (result.d()) {
                            p72 info = (p72) result.b();
                            lg2.r(fragment.H(), oh2.O6, xg2.x1, oh2.ti, view -> {
                                try {
                                    fragment.O2(sm1.i(fragment.H(), (Uri) info.a, (String) info.b));
                                } catch (Exception error) {
                                    yk3.j(error);
                                    lg2.q(fragment.H(), oh2.Vg, xg2.f2);
                                }
                            });
                        } else {
                            lg2.q(fragment.H(), oh2.Vg, xg2.f2);
                        }
                    }, error -> yk3.j((Throwable) error));
        }

        fileUri = Uri.fromFile(file);

        if ((flags & 8) != 0) {
            copyFileToClipboard(file);
        }
        if ((flags & 1) != 0) {
            int typeSuffix = file.getName().lastIndexOf('.');
            String mime = "image/*";

            if (typeSuffix > 0) {
                mime = cy1.c(file.getName().substring(typeSuffix + 1), "image/*");
            }
            sm1.m(fragment.H(), fileUri, mime);
        }
        if ((flags & 2) != 0) {
            decodeQrCode(fileUri);
        }
    }

    public void copyImage(String url) {
        loadImage(url, 8);
    }

    /**
     * These lifecycle overrides only forward this instance and the owner to wj0.
     */
    @Override
    public void c(tq1 owner) {
        wj0.e(this, owner);
    }

    @Override
    public void d(tq1 owner) {
        wj0.d(this, owner);
    }

    @Override
    public void f(tq1 owner) {
        wj0.b(this, owner);
    }

    public final void copyFileToClipboard(File file) {
        Context context = fragment.H();
        try {
            if (file.isFile() && file.canRead()) {
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboardManager != null) {
                    // The authority is the package name plus ".provider"; a missing, unreadable
                    // file or any exception falls through to the oh2.Vg message.
                    Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
                    ClipData clip = ClipData.newUri(context.getContentResolver(), fragment.X0(oh2.t), uri);
                    clipboardManager.setPrimaryClip(clip);
                    lg2.q(context, oh2.Mg, xg2.J);
                    return;
                }
            }
        } catch (Exception error) {
            yk3.j(error);
        }
        lg2.q(context, oh2.Vg, xg2.f2);
    }

    @Override
    public void j(tq1 owner) {
        wj0.c(this, owner);
    }

    @Override
    public void k(tq1 owner) {
        wj0.a(this, owner);
    }

    /**
     * Writes the image into the cache directory "images-v2", then hands it to handleImage with the
     * flags gathered by then. dataUrl is null for a plain download, the URL itself when it passed
     * ar3.a.l, or the data posted back from the page.
     */
    public final void downloadImage(String url, String dataUrl) {
        // A null result means no entry could be claimed for this URL, so no second download
        // starts.
        ImageCache.PendingImage pending = imageCache.claimPending(url);
        if (pending == null) {
            return;
        }
        Context context = fragment.H();
        ((d63) n53.j(() -> {
            String cacheDir = o61.j(context, "download");

            if (cacheDir == null) {
                q32.a("Cannot create image cache directory");
                return null;
            }
            boolean isBase64 = ar3.a.l(dataUrl);
            boolean isImage = isBase64 || ar3.a.u(url);

            if (!isImage) {
                q32.a("Unsupported image URL");
                return null;
            }

            String mime = isBase64 ? tg0.d(dataUrl) : yr0.d(url, "image/*");
            String extension = cy1.b(mime);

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
                            if (!tg0.i(dataUrl, out)) {
                                throw new IOException("Cannot decode image data");
                            }
                            out.flush();
                        }
                    } else {
                        rp0 request = new rp0();
                        request.K(file.getName());
                        request.T(url);
                        request.N(pending.url);
                        // Falls back to the phone preset when no user agent was captured, as in
                        // the ar3.a.l path where the pending fields are never set.
                        request.w("User-Agent", TextUtils.isEmpty(pending.userAgent) ? UserAgentPreset.ANDROID_PHONE.getUserAgent() : pending.userAgent);
                        request.J(mime);
                        request.C(Uri.fromFile(file));
                        op0 response = (op0) qg3.r(context).q(request).call();
                        if (!response.b()) {
                            // The IOException carries response.a().d() as its cause when a() is
                            // non-null.
                            throw new IOException("Cannot download image: " + url, response.a() == null ? null : response.a().d());
                        }
                    }
                } catch (Throwable error) {
                    throw sneakyThrow(error);
                }
            });

        }).q(uq2.c()).n(e5.b()).r(fo2.a(fragment.b1()))).a(given -> {
            File file = (File) given;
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
            yk3.j((Throwable) error);
            lg2.q(context, oh2.j4, xg2.f2);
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

        // Empty data from the page is usable only when ar3.a.u accepts the URL for a native
        // download; otherwise the entry is dropped and oh2.f2 is shown.
        if (TextUtils.isEmpty(dataUrl) && !ar3.a.u(url)) {
            imageCache.takeFlags(url);
            lg2.q(fragment.H(), oh2.f2, xg2.f2);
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
}
