/*
 * Exercises user scripts as Shell runs them: injection into loaded pages, installing from a
 * .user.js link, and the manager's import, toggle, edit, update and delete flows. Tests launch
 * Shell with a VIEW intent and read the container fragment through shown. Asynchronous work such
 * as downloads from ScriptServer is awaited by polling the main looper. Dialogs are confirmed with
 * clickOk, which resets ShadowDialog so the next call waits for a fresh dialog, and scripts are
 * checked both in LocalScriptStore and in what the WebView evaluated.
 */
package app.userscript2;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.valmeno.support.utils.FragmentUtils;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.script.LocalScriptStore;
import app.script.ScriptServer;
import app.userscript.ContentRule;
import app.userscript.ScriptMeta;

import mark.via.Shell;
import mark.via.browser.BrowserFragment;

import prefs.ScriptSettings;

import repository.AppRepository;

/** The user-script jobs as the program runs them from Shell. */
@RunWith(RobolectricTestRunner.class)
public class UserScriptsTest {
    /**
     * Robolectric's application context, used for preferences, strings and the content resolver.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by launch; the picker test reads the activity's started intents through it.
     */
    private Shell shell;

    /**
     * Seeds launch_count before building Shell so the stored count is in place when setup starts
     * it with a VIEW intent for the URL.
     */
    private BrowserFragment launch(String url) {
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("launch_count", 1).commit();
        shell = Robolectric.buildActivity(Shell.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, Shell.class)).setup().get();
        return (BrowserFragment) shown();
    }

    /**
     * Returns whatever fragment sits in the main container after the looper idles, so it reflects
     * the latest navigation.
     */
    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return shell.getSupportFragmentManager().findFragmentById(FragmentUtils.CONTAINER_ID);
    }

    /**
     * Polls up to 1000 times with 20 ms sleeps, about 20 seconds, idling the looper each round so
     * background results posted to it are delivered; fails if the condition never holds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static <V extends View> V find(View view, Class<V> cls, String text) {
        // contentEquals compares against the CharSequence directly; the text check assumes the
        // class is a TextView subclass.
        if (cls.isInstance(view) && (text == null || text.contentEquals(((android.widget.TextView) view).getText()))) {
            return cls.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), cls, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void clickOk() throws InterruptedException {
        // Waits until a dialog is actually showing before searching it for the OK button.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, app.getString(android.R.string.ok)).performClick();
        // Without this reset getLatestDialog would keep returning the dialog just confirmed, and
        // the next clickOk would click it again.
        ShadowDialog.reset();
    }

    /** What the page gets after its load and the bridge's run-at message for document-idle. */
    private String runPage(BrowserFragment browser, String url) {
        // The bridge is read when the page shows: the page scripts of onPageFinished come after it.
        String[] bridge = new String[1];
        // Keeps the fragment's own client so the wrapper can delegate every callback it overrides
        // and restore it afterwards.
        android.webkit.WebViewClient client = shadowOf(browser.webView).getWebViewClient();
        browser.webView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public void onPageStarted(android.webkit.WebView view, String u, android.graphics.Bitmap icon) {
                client.onPageStarted(view, u, icon);
            }

            @Override
            public void onPageCommitVisible(android.webkit.WebView view, String u) {
                client.onPageCommitVisible(view, u);
                // Captures the script evaluated at commit-visible time, before onPageFinished
                // evaluates further page scripts that would replace the shadow's last evaluated
                // JavaScript.
                bridge[0] = shadowOf(browser.webView).getLastEvaluatedJavascript();
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String u) {
                client.onPageFinished(view, u);
            }
        });
        browser.webView.loadUrl(url);
        shadowOf(Looper.getMainLooper()).idle();
        browser.webView.setWebViewClient(client);
        // Posts the run-at message with the bridge's own secret, as the page would; the last
        // evaluated script afterwards is what that run-at step injected.
        browser.pageBridge.postMessage(browser.pageBridge.getSecret(), "{\"action\":101,\"runAt\":4}");
        shadowOf(Looper.getMainLooper()).idle();
        return bridge[0] + "\n" + shadowOf(browser.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void pageGetsBridgeAndOnlyMatchingEnabledScripts() {
        LocalScriptStore store = AppRepository.getInstance().getScriptStore();
        store.addScript(ContentRule.create(ScriptServer.script("Page", "1", "// @match *://a.test/*\n// @exclude *://a.test/skip*\n"), null));
        int off = store.addScript(ContentRule.create(ScriptServer.script("Off", "1", "// @match *://a.test/*\n"), null));
        // The second script keeps its match but is disabled, so it must never be injected.
        store.setScriptEnabled(off, false);
        BrowserFragment browser = launch("http://a.test/start");
        // Finishes the launch page's load callbacks so the later loads start from a completed
        // page.
        shadowOf(browser.webView).performSuccessfulPageLoadClientCallbacks();

        String page = runPage(browser, "http://a.test/page");
        assertTrue(page.contains("action:101"));
        assertTrue(page.contains("window.ran_Page=1"));
        assertFalse(page.contains("window.ran_Off"));
        // The exclude rule and a host outside the match each keep the Page script out.
        assertFalse(runPage(browser, "http://a.test/skip/1").contains("window.ran_Page"));
        assertFalse(runPage(browser, "http://b.test/").contains("window.ran_Page"));

        // With ScriptSettings(false) stored, no script runs even on a matching page.
        AppRepository.prefs().saveScriptSettings(new ScriptSettings(false));
        browser.webView.loadUrl("http://a.test/again");
        assertFalse(runPage(browser, "http://a.test/page").contains("window.ran_Page"));
    }

    @Test
    public void userScriptLinkOpensInstallStep() throws Exception {
        try (ScriptServer server = new ScriptServer()) {
            server.files.put("/link.user.js", ScriptServer.script("Link", "1", "// @match *://a.test/*\n"));
            BrowserFragment browser = launch("http://a.test/start");
            shadowOf(browser.webView).performSuccessfulPageLoadClientCallbacks();
            // Loading a .user.js URL switches the container to the script manager instead of
            // showing it as a page.
            browser.webView.loadUrl(server.url("/link.user.js"));
            assertTrue(shown() instanceof ScriptManagerFragment);
            clickOk();
            LocalScriptStore store = AppRepository.getInstance().getScriptStore();
            // The install runs in the background, so the test waits for the stored entry before
            // checking its download URL.
            await(() -> store.findScriptInfoByScriptId("t:Link") != null);
            assertEquals(server.url("/link.user.js"), store.findScriptInfoByScriptId("t:Link").getDownloadUrl());
        }
    }

    @Test
    public void managerAddsDisablesUpdatesAndDeletesScripts() throws Exception {
        try (ScriptServer server = new ScriptServer()) {
            server.files.put("/s.user.js", ScriptServer.script("Managed", "1.0", "// @match *://a.test/*\n"));
            BrowserFragment browser = launch("http://a.test/start");
            // As the settings home opens it.
            FragmentUtils.open(browser, ScriptManagerFragment.class);
            ScriptManagerFragment manager = (ScriptManagerFragment) shown();
            LocalScriptStore store = manager.store;

            // Importing from a URL takes two confirmations: the URL dialog and then the install
            // dialog.
            manager.importFromUrl();
            find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, null).setText(server.url("/s.user.js"));
            clickOk();
            clickOk();
            await(() -> manager.scripts.size() == 1);
            ScriptMeta meta = (ScriptMeta) manager.scripts.get(0);
            assertEquals("Managed", meta.getName());
            assertTrue(meta.isEnabled());

            // measure(0, 0) passes unspecified specs, and the fixed layout gives the list room for
            // both its rows.
            manager.recyclerView.measure(0, 0);
            manager.recyclerView.layout(0, 0, 1000, 2000);
            // The Switch in the last row belongs to the script, and clicking it disables the
            // script in the store.
            Switch row = find(manager.recyclerView.getChildAt(manager.recyclerView.getChildCount() - 1), Switch.class, null);
            row.performClick();
            assertFalse(store.getScriptInfo(meta.getId()).isEnabled());
            // The first row toggles the global script setting off.
            manager.recyclerView.getChildAt(0).performClick();
            assertFalse(AppRepository.prefs().getScriptSettings().isEnabled());

            manager.editScript(meta);
            editor.ScriptEditorFragment edit = (editor.ScriptEditorFragment) shown();
            edit.editor.setText(ScriptServer.script("Managed", "1.5", "// @match *://a.test/*\n"));
            // Saving returns to the manager, updates the stored version to 1.5 and keeps the
            // script disabled.
            edit.save();
            assertTrue(shown() instanceof ScriptManagerFragment);
            assertEquals("1.5", store.getScriptInfo(meta.getId()).getVersion());
            assertFalse(store.getScriptInfo(meta.getId()).isEnabled());

            server.files.put("/s.user.js", ScriptServer.script("Managed", "2.0", "// @match *://a.test/*\n"));
            manager.updateScript(meta);
            clickOk();
            // The update must reach both the store and the manager's in-memory list.
            await(() -> "2.0".equals(store.getScriptInfo(meta.getId()).getVersion())
                    && "2.0".equals(((ScriptMeta) manager.scripts.get(0)).getVersion()));

            manager.confirmDelete(0, meta);
            clickOk();
            await(() -> store.getScriptInfo(meta.getId()) == null && manager.scripts.isEmpty());

            manager.importFromFile();
            // Importing from a file launches a picker for a result; the content Uri is given a
            // stream through the shadow resolver before the result is delivered.
            Intent pick = shadowOf(shell).getNextStartedActivityForResult().intent;
            Uri file = Uri.parse("content://files.test/f.user.js");
            shadowOf(app.getContentResolver()).registerInputStream(file,
                    new java.io.ByteArrayInputStream(ScriptServer.script("FromFile", "1", "").getBytes()));
            shadowOf(shell).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(file));
            clickOk();
            await(() -> store.findScriptInfoByScriptId("t:FromFile") != null);
        }
    }
}
