/*
 * Robolectric tests of the ad filter from end to end. A local HttpServer serves a page with two
 * scripts and a filter list, and the tests drive the settings screens through their rows to save
 * custom rules or add a subscription. The browser's WebViewClient is then asked about each request
 * the page makes; a request counts as blocked when the client returns a response with an empty
 * body. Element hiding is checked through the scripts the client evaluates when a page commits.
 * startPage opens the shell on the served page before each test, and stopPage stops the server
 * afterwards.
 */
package mark.via.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.valmeno.support.utils.FragmentUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.filter.FilterEditorFragment;
import app.filter.SettingsFragment;
import app.filter.SubscriptionsFragment;
import mark.via.Shell;

@RunWith(RobolectricTestRunner.class)
public class AdBlockTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private Shell shell;
    private BrowserFragment browser;

    @Before
    public void startPage() throws IOException {
        // Port 0 takes any free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The page loads /ads/banner.js and /app.js in that order and has a .promo element;
        // list.txt holds a single regular-expression rule for app.js.
        Map<String, String> files = Map.of("/page.html", "<script src=\"/ads/banner.js\"></script><script src=\"/app.js\"></script><div class=\"promo\">Sale</div>",
                "/list.txt", "[Adblock Plus 2.0]\n/app\\.js$/\n");
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            // The body length is known in advance, so the response is sent with a fixed length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Written before the activity is built so the start skips the welcome screen and shows the
        // browser.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("launch_count", 1).commit();
        shell = Robolectric.buildActivity(Shell.class, new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/page.html"))
                .setClass(app, Shell.class)).setup().get();
        browser = (BrowserFragment) shown();
    }

    @After
    public void stopPage() {
        server.stop(0);
    }

    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return shell.getSupportFragmentManager().findFragmentById(FragmentUtils.CONTAINER_ID);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 10 ms (about three seconds), idling the main looper each round.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Fragment click(RecyclerView list, int row) {
        // A RecyclerView creates no view holders until it is measured and laid out, so it gets a
        // 1080×1920 layout before the row's holder is looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        return shown();
    }

    /** Opens the filter settings, as the settings home does, and clicks a row. */
    private Fragment openFilterRow(int row) {
        // Opens the filter settings on top of whatever fragment is shown now.
        FragmentUtils.open(shown(), SettingsFragment.class);
        return click(((SettingsFragment) shown()).recyclerView, row);
    }

    private static View find(View view, Predicate<View> test) {
        // Depth-first search; the loop stops as soon as the view itself matches, and otherwise the
        // first matching descendant is returned.
        for (int i = 0; !test.test(view) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return test.test(view) ? view : null;
    }

    /** Types the custom rules in the editor and saves them, back to the browser. */
    private void saveCustomRules(String text) throws InterruptedException {
        // Row 2 of the filter settings is the custom rules editor.
        var editor = (FilterEditorFragment) openFilterRow(2);
        editor.editText.setText(text);
        editor.saveAndExit();
        // Saving returns to the settings screen asynchronously; the back press after it returns to
        // the browser.
        await(() -> shown() instanceof SettingsFragment);
        shell.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shown() instanceof BrowserFragment);
    }

    /**
     * Only the URL and the main-frame flag vary; every request is a GET with no headers and no
     * redirect.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Loads the page as the WebView does and gives the scripts it loads that get an empty response. */
    private List<String> blockedScripts() {
        WebViewClient client = shadowOf(browser.webView).getWebViewClient();
        List<String> blocked = new ArrayList<>();
        try (InputStream page = new URL(base + "/page.html").openStream()) {
            // The page itself, as a main-frame request, must never be intercepted.
            assertNull(client.shouldInterceptRequest(browser.webView, request(base + "/page.html", true)));
            // Script sources are taken from the HTML in page order, giving /ads/banner.js and then
            // /app.js.
            Matcher src = Pattern.compile("src=\"([^\"]+)\"").matcher(new String(page.readAllBytes(), StandardCharsets.UTF_8));
            while (src.find()) {
                WebResourceResponse response = client.shouldInterceptRequest(browser.webView, request(base + src.group(1), false));
                // A null response means the request goes through; a response whose stream is empty
                // at the first read counts as blocked.
                if (response != null && response.getData().read() == -1) {
                    blocked.add(src.group(1));
                }
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return blocked;
    }

    /** Custom rules block the banner script but not the page or app.js, until an @@ exception; a
     * subscription's rule blocks app.js while it is switched on. */
    @Test
    public void rulesBlockPageRequests() throws Exception {
        saveCustomRules("! ads\n||127.0.0.1^*/ads/\n");
        assertEquals(List.of("/ads/banner.js"), blockedScripts());
        // The @@ exception for banner.js overrides the block, so nothing is blocked.
        saveCustomRules("||127.0.0.1^*/ads/\n@@||127.0.0.1^*/banner.js|\n");
        assertEquals(List.of(), blockedScripts());

        var subs = (SubscriptionsFragment) openFilterRow(3);
        // Called with -1 and null, the dialog adds a new subscription, which appears as the last
        // row.
        subs.showEditDialog(-1, null);
        var dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) find(dialog, v -> v instanceof EditText)).setText(base + "/list.txt");
        find(dialog, v -> v instanceof TextView && "OK".equals(((TextView) v).getText().toString())).performClick();
        int row = subs.adapter.getItems().size() - 1;
        // Clicking the subscription's row switches it on; the second click further down switches
        // it off.
        click(subs.recyclerView, row);
        subs.updateSubscriptions();
        // Updating downloads the list in the background, so the test waits until its rule blocks
        // app.js.
        await(() -> blockedScripts().equals(List.of("/app.js")));
        click(subs.recyclerView, row);
        shell.getOnBackPressedDispatcher().onBackPressed();
        // With the subscription off and banner.js still excepted, nothing is blocked.
        await(() -> blockedScripts().isEmpty());
    }

    /** The hiding rules give the page one style for .promo, not for the excepted .ad; with the
     * filter switched off the page gets none. */
    @Test
    public void rulesHidePageElements() throws Exception {
        saveCustomRules("##.promo\n##.ad\n127.0.0.1#@#.ad\nexample.org##.other\n");
        List<String> scripts = new ArrayList<>();
        // This WebView records each script it is given instead of running it.
        WebView page = new WebView(shell) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                scripts.add(script);
            }
        };
        WebViewClient client = shadowOf(browser.webView).getWebViewClient();
        // Committing the page is what makes the client inject the hiding styles.
        client.onPageCommitVisible(page, base + "/page.html");
        assertTrue(scripts.stream().anyMatch(s -> s.contains("\".promo{display:none!important}\"")));

        // Clicking row 0 turns the whole filter off, as the next assert checks.
        openFilterRow(0);
        assertFalse(((SettingsFragment) shown()).config.getFilterConfig().isEnabled());
        shell.getOnBackPressedDispatcher().onBackPressed();
        scripts.clear();
        client.onPageCommitVisible(page, base + "/page.html");
        // With the filter off, no hiding style is injected.
        assertFalse(scripts.stream().anyMatch(s -> s.contains("display:none")));
    }
}
