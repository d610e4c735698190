package mark.via.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valmeno.support.utils.FragmentUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import mark.via.Shell;
import repository.AppRepository;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageTools2Test {
    /**
     * The application context, used for preferences, cache and files directories, strings and
     * system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Writes launch_count 1 plus one optional setting, either an Integer or a String. The tests
     * that pass null match neither instanceof check, so nothing else is written. The VIEW intent
     * opens example.org, and the marker test expects that host in its stored rule.
     */
    private BrowserFragment start(String prefKey, Object value) {
        var edit = app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("launch_count", 1);
        if (value instanceof Integer) edit.putInt(prefKey, (Integer) value);
        if (value instanceof String) edit.putString(prefKey, (String) value);
        edit.commit();
        Shell shell = Robolectric.buildActivity(Shell.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://example.org/page")).setClass(app, Shell.class)).setup().get();
        idle();
        return (BrowserFragment) shell.getSupportFragmentManager().findFragmentById(FragmentUtils.CONTAINER_ID);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for background work, then finds a view showing the text in the latest dialog. */
    private static View inDialog(String text) throws InterruptedException {
        // Polls up to 100 times with 50 ms sleeps, about 5 seconds. A match needs the whole text
        // to be equal, not merely contained.
        for (int i = 0; i < 100; i++) {
            idle();
            var dialog = ShadowDialog.getLatestDialog();
            // A null latest dialog counts as no match yet, so the loop keeps waiting for the
            // dialog to appear.
            View found = dialog == null ? null : find(dialog.getWindow().getDecorView(), text);
            if (found != null) return found;
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog with " + text);
    }

    /** Picks a row of the latest list dialog. */
    private static void pick(String text) throws InterruptedException {
        // Clicks every row whose adapter item's toString equals the text, passing a null view and
        // i as both position and id. When no row matches, nothing is clicked, and the next wait in
        // the test is what fails.
        var list = (android.widget.ListView) inDialogList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i).toString())) list.performItemClick(null, i, i);
        }
    }

    private static View inDialogList() {
        // Idles first so the menu dialog shown by the long press exists. If there is no dialog at
        // all, the lookup throws a NullPointerException.
        idle();
        return findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null.
     */
    private static View findList(View view) {
        if (view instanceof android.widget.ListView) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals the given string,
     * or null.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void longPress(BrowserFragment f, int type, String extra) {
        // The fragment reads this hit test result to decide which menu to show, for example an
        // image menu with the URL as extra.
        shadowOf(f.webView).setHitTestResult(shadowOf(f.webView).createHitTestResult(type, extra));
        int[] at = new int[2];
        f.webView.getLocationOnScreen(at);
        // Sends only a move event, 20 pixels inside the WebView's screen position, so the fragment
        // has a touch point to work from; no down or up event is sent.
        f.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, at[0] + 20, at[1] + 20, 0));
        f.onLongPress(); // as the WebView's long-press listener is called
    }

    @Test
    public void qrCodeInPageImageIsDecoded() throws Exception {
        var f = start("x", null);
        // Encodes the text as a 200 by 200 QR matrix and paints it black on white into an ARGB
        // bitmap. The bitmap is then written as a PNG to the cache, so the long press can give a
        // file URI.
        BitMatrix matrix = new QRCodeWriter().encode("hello qr", BarcodeFormat.QR_CODE, 200, 200);
        var bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++) bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        var file = new File(app.getCacheDir(), "qr.png");
        try (var out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        longPress(f, WebView.HitTestResult.IMAGE_TYPE, Uri.fromFile(file).toString());
        pick("Scan QR code");
        // Waits until the decoded text shows in a dialog, then clicks the platform copy button,
        // which must put the same text on the clipboard.
        inDialog("hello qr");
        inDialog(app.getString(android.R.string.copy)).performClick();
        idle();
        var clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("hello qr", clip.getItemAt(0).getText().toString());
    }

    @Test
    public void pageFetchedImageIsSavedToPictures() throws Exception {
        var f = start("x", null);
        var image = "https://example.org/cat.png";
        longPress(f, WebView.HitTestResult.IMAGE_TYPE, image);
        pick("Save image");
        idle();
        // Same origin: the page fetches the image and posts it back (action 119).
        assertTrue(shadowOf(f.webView).getLastLoadedUrl().contains("action:119"));
        var resolver = shadowOf(app.getContentResolver());
        var saved = new ByteArrayOutputStream();
        // Maps the insert row with id 1 to an in-memory stream, which the test expects the first
        // image insert to receive.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved);
        f.pageBridge.postMessage(f.pageBridge.getSecret(),
                "{\"action\":119,\"url\":\"" + image + "\",\"data\":\"data:image/png;base64,iVBORw0KGgo=\"}");
        // Waits up to 100 rounds of idle and 50 ms sleep until the stream has bytes, because the
        // write does not finish on the main looper alone.
        for (int i = 0; i < 100 && saved.size() == 0; i++) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(8, saved.size());
        var values = resolver.getInsertStatements().get(0).getContentValues();
        // The insert's values carry the relative path asserted here and a display name taken from
        // the last path segment of the image URL, cat.png.
        assertEquals("Pictures/Via", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("cat.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    }

    @Test
    public void longPressSelectsTextAndOffersCopy() throws Exception {
        var f = start("x", null);
        // The selection point answered below, 5 and 5, lies inside this 400 by 600 box.
        f.webView.setRight(400); // the page's size, as laid out on a device
        f.webView.setBottom(600);
        longPress(f, WebView.HitTestResult.UNKNOWN_TYPE, null);
        // The page gets a context menu event and the selection script, which answers a point.
        assertTrue(shadowOf(f.webView).getLastLoadedUrl().contains("contextmenu"));
        assertTrue(shadowOf(f.webView).getLastEvaluatedJavascript().contains("__viaFreeSelect"));
        // Answers the selection script with the point as JSON.
        shadowOf(f.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"x\":5,\"y\":5}");
        // The action 111 message carries the WebView's id as from, the current freeSelect token
        // and selected true; after it, selectedFound is true.
        f.pageBridge.postMessage(f.pageBridge.getSecret(), "{\"action\":111,\"from\":" + f.webView.getId()
                + ",\"token\":\"" + f.freeSelect.token + "\",\"selected\":true}");
        idle();
        assertTrue(f.freeSelect.selectedFound);
        // Advancing the clock by one second runs the delayed check, whose script contains check().
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(shadowOf(f.webView).getLastEvaluatedJavascript().contains("check()"));
        // Answering with selected false and a text shows that text in a dialog with the app's own
        // copy button, not the platform one.
        shadowOf(f.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"selected\":false,\"text\":\"Some words\"}");
        inDialog("Some words");
        inDialog(app.getString(mark.via.R.string.copy)).performClick();
        idle();
        var clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("Some words", clip.getItemAt(0).getText().toString());
    }

    @Test
    public void markedElementRuleIsStoredAndHidden() throws Exception {
        var f = start("x", null);
        // start takes the bridge secret. The action 112 message that follows names the marker's
        // current session and the div.ad selector.
        f.marker.start(f.pageBridge.getSecret());
        f.pageBridge.postMessage(f.pageBridge.getSecret(),
                "{\"action\":112,\"session\":" + f.marker.session + ",\"filter\":\"div.ad\"}");
        var ok = inDialog(app.getString(android.R.string.ok));
        f.marker.markedViews.clear(); // so the hide script is the last one the page gets
        ok.performClick();
        idle();
        // After OK, the selector is sent to the page as a CSS rule with display:none!important.
        assertTrue(shadowOf(f.webView).getLastEvaluatedJavascript().contains("div.ad{display:none!important}"));
        var rules = Files.readString(new File(AppRepository.getInstance().filterStore().getRulesPath()).toPath());
        // The rule is stored as host##selector plus a newline, with example.org as the host of the
        // opened page.
        assertEquals("example.org##div.ad\n", rules);
    }

    @Test
    public void pagesGetScriptsAsSettingsSay() {
        // The font URL contains a double quote, so it must be escaped for both the CSS and the
        // JavaScript layers of the injected script.
        var f = start("custom_font", "https://fonts.test/a\"b.ttf");
        shadowOf(f.webView).getWebViewClient().onPageFinished(f.webView, "https://example.org/page");
        var js = shadowOf(f.webView).getLastEvaluatedJavascript();
        // The font URL stays inside its CSS and JS strings; no clipboard guard is set, so the
        // polyfill is given; download links post to the bridge with its secret.
        assertTrue(js.contains("a\\\\\\\"b.ttf\\\")"));
        assertTrue(js.contains("__via_clipboard_patch__"));
        assertTrue(js.contains("action:104") && js.contains("\"" + f.pageBridge.getSecret() + "\""));
    }

    @Test
    public void sslErrorPromptsAndRemembersTheChoice() throws Exception {
        var f = start("x", null);
        // A one-element array lets the anonymous handler count calls to proceed.
        int[] proceeded = new int[1];
        var handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0]++;
            }
        };
        // The certificate only fills in the error. The prompt is about the untrusted error for
        // this URL.
        var cert = new SslCertificate("CN=bad.test", "CN=Issuer", new Date(0), new Date(1000));
        var error = new SslError(SslError.SSL_UNTRUSTED, cert, "https://example.org/x");
        var client = shadowOf(f.webView).getWebViewClient();
        client.onReceivedSslError(f.webView, handler, error);
        var remember = inDialog(app.getString(mark.via.R.string.ssl_remember_choice));
        // Ticking the remember option before OK stores the choice, so the same error later
        // proceeds without a prompt.
        remember.performClick();
        inDialog(app.getString(android.R.string.ok)).performClick();
        idle();
        assertEquals(1, proceeded[0]);
        var shown = ShadowDialog.getLatestDialog();
        // Same error again: proceed runs at once, and the latest dialog is still the same object,
        // so no new prompt was shown.
        client.onReceivedSslError(f.webView, handler, error);
        assertEquals(2, proceeded[0]);
        assertTrue(shown == ShadowDialog.getLatestDialog());
    }

    @Test
    public void fileChooserReturnsChosenFile() {
        var f = start("x", null);
        // Holds the URIs the callback receives, as an array the lambda can write into.
        Uri[][] given = new Uri[1][];
        // Only MODE_OPEN and the .txt accept type matter here; createIntent gives a plain
        // GET_CONTENT intent.
        var params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{".txt"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        shadowOf(f.webView).getWebChromeClient().onShowFileChooser(f.webView, uris -> given[0] = uris, params);
        var activity = shadowOf(f.requireActivity());
        // The started intent wraps the content intent in EXTRA_INTENT, and the fragment set its
        // type to text/plain from the .txt accept type.
        var started = activity.getNextStartedActivityForResult();
        Intent content = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", content.getType());
        var chosen = Uri.parse("content://files/doc.txt");
        var result = new Intent();
        // The result returns the file in ClipData rather than as data, and the callback gets it
        // back as a one-element array.
        result.setClipData(android.content.ClipData.newRawUri("", chosen));
        activity.receiveResult(started.intent, Activity.RESULT_OK, result);
        idle();
        assertArrayEquals(new Uri[]{chosen}, given[0]);
    }

    @Test
    public void rootViewShowsProgressOverlayAndKeepsContentAboveKeyboard() {
        var f = start("x", null);
        var root = (BrowserBackgroundView) f.requireView();
        // A progress of 40 makes the progress bar visible.
        shadowOf(f.webView).getWebChromeClient().onProgressChanged(f.webView, 40);
        assertEquals(View.VISIBLE, root.progressBar.getVisibility());
        root.setDimEnabled(true);
        // The dim colour is compared as a packed ARGB int.
        assertEquals(1887469696, ((android.graphics.drawable.ColorDrawable) root.dimView.getBackground()).getColor());
        // showOverlay returns true, and the dim view is visible once the main looper has run.
        assertTrue(root.showOverlay());
        idle();
        assertEquals(View.VISIBLE, root.dimView.getVisibility());
        // A visible IME inset of 300 at the bottom gives the content frame a positive bottom
        // margin; the exact value is not checked.
        f.keyboardInsets.onInsetsChanged(new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
                .setVisible(WindowInsetsCompat.Type.ime(), true).build());
        int margin = ((ViewGroup.MarginLayoutParams) root.contentFrame.getLayoutParams()).bottomMargin;
        assertTrue(margin > 0);
    }
}
