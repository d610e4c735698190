/*
 * A single Robolectric test walks through the browser menu as a user would. It covers read aloud,
 * reader mode and its style editor, the element marker saving a hiding rule, and
 * picture-in-picture when leaving during a fullscreen video. It also covers opening a new tab,
 * typing an address and showing the downloads list. Helpers open the popup menu and run one item,
 * answer the page's last evaluateJavascript callback and return the script that follows, and find
 * a view by its exact text. Page replies are fed in by hand through the shadow WebView and the
 * page bridge, and the main looper is idled after each step so posted work runs.
 */
package mark.via.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import mark.via.R;
import mark.via.Shell;
import mark.via.download.DownloadListFragment;
import mark.via.service.ReadAloudService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTextToSpeech;

import repository.AppRepository;
import unnamed.EditTextDialog;
import unnamed.ReadAloudInjector;

/** The browser menu's entries, clicked as the user does, and leaving the app during a video. */
@RunWith(RobolectricTestRunner.class)
public class BrowserMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Shell> shell;
    private BrowserFragment browser;

    /** The app's one read-aloud manager outlives a test; each test starts with its own speech engine. */
    @Before
    @After
    public void newReadAloudManager() throws Exception {
        // The manager sits in ReadAloudInjector's static field named manager; it is cleared by
        // reflection before and after each test so the next use builds a new one.
        var manager = ReadAloudInjector.class.getDeclaredField("manager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int item) {
        browser.requireView().findViewById(R.id.browser_menu).performClick();
        // Runs the item on the most recently shown popup menu, as a click on it would.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private String answer(String value) {
        // Acts as the page's reply to the last script; after idling, the fragment may have
        // evaluated another script, which is returned.
        shadowOf(browser.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        idle();
        return shadowOf(browser.webView).getLastEvaluatedJavascript();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void menuEntriesReachThePageToolsTabsAndDownloads() throws Exception {
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("launch_count", 1).commit();
        shell = Robolectric.buildActivity(Shell.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a")).setClass(app, Shell.class)).setup();
        idle();
        browser = shell.get().getBrowserFragment();
        // Reports the page as committed, as the WebView would after loading it.
        shadowOf(browser.webView).getWebViewClient().onPageCommitVisible(browser.webView, "https://example.com/a");

        menu(R.id.menu_read_aloud);
        // The reply is a JSON array of sentences, which must reach the speech engine in the same
        // order.
        answer("[\"One.\",\"Two.\"]");
        // The popup shown once read aloud starts is kept so the test can check it at the end.
        var notice = shadowOf(app).getLatestPopupWindow();
        // The service started by the app is run here by hand, with flags 0 and start id 1.
        Robolectric.buildService(ReadAloudService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        var tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine reports a successful init; the sentences are spoken only after that.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        assertEquals(List.of("One.", "Two."), shadowOf(tts).getSpokenTextList());

        menu(R.id.menu_read_mode);
        // Each reply decides the next script: a reply of 1 leads to one that refers to
        // via_reader_original, and a reply of 0 answers that one.
        assertTrue(answer("1").contains("via_reader_original"));
        answer("0");
        menu(R.id.menu_read_mode);
        // A reply of 3 leads to a script that removes a box.
        assertTrue(answer("3").contains("box.remove()"));
        menu(R.id.menu_read_mode_style);
        assertNotNull(shell.get().getSupportFragmentManager().findFragmentByTag(EditTextDialog.class.getName()));

        menu(R.id.menu_marker);
        // The message carries the bridge's secret, the marker's current session and the selected
        // filter, div.ad.
        browser.pageBridge.postMessage(browser.pageBridge.getSecret(),
                "{\"action\":112,\"session\":" + browser.marker.session + ",\"filter\":\"div.ad\"}");
        idle();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(android.R.string.ok)).performClick();
        idle();
        var rules = new File(AppRepository.getInstance().filterStore().getRulesPath());
        // Confirming the dialog must write the rule scoped to the page's host, giving exactly one
        // line, example.com##div.ad.
        assertEquals("example.com##div.ad\n", Files.readString(rules.toPath()));

        // Leaving the app while the page's video in the fullscreen player is paused, then plays.
        shadowOf(app.getPackageManager()).setSystemFeature("android.software.picture_in_picture", true);
        // Showing a custom view puts the page into the fullscreen player.
        shadowOf(browser.webView).getWebChromeClient().onShowCustomView(new View(app), () -> { });
        String video = "{\"action\":120,\"target\":1,\"width\":1280,\"height\":720,\"fullscreen\":2,";
        String playing = video + "\"paused\":1,\"priority\":3}";
        // The second state in the loop is the last one sent, so it is the state userLeaving sees;
        // resending the first state afterwards reverses the outcome.
        for (String state : new String[] {playing, video + "\"paused\":2,\"priority\":1}"}) {
            browser.pageBridge.postMessage(browser.pageBridge.getSecret(), state);
            idle();
        }
        shell.userLeaving();
        assertFalse(shell.get().isInPictureInPictureMode());
        browser.pageBridge.postMessage(browser.pageBridge.getSecret(), playing);
        idle();
        shell.userLeaving();
        assertTrue(shell.get().isInPictureInPictureMode());

        var tabs = browser.tabManager.getTabs();
        // The new tab is added at once, but its homepage loads later, so the loop polls up to 100
        // times, 50 ms apart; String.valueOf keeps a null last URL from throwing.
        menu(R.id.menu_new_tab);
        assertEquals(2, tabs.size());
        for (int i = 0; i < 100 && !String.valueOf(shadowOf(browser.webView).getLastLoadedUrl()).endsWith("/homepage2.html"); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(shadowOf(browser.webView).getLastLoadedUrl().endsWith("/homepage2.html"));
        // An address typed in the address bar replaces the tab's page.
        browser.addressBar.input.setText("example.org/b");
        browser.addressBar.input.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(2, tabs.size());
        assertEquals("https://example.org/b", browser.tabManager.getCurrent().getUrl());
        assertEquals("https://example.org/b", shadowOf(browser.webView).getLastLoadedUrl());

        menu(R.id.menu_downloads);
        assertNotNull(shell.get().getSupportFragmentManager().findFragmentByTag(DownloadListFragment.class.getName()));

        // The "read aloud started" notice, still up, closes with the activity.
        assertTrue(notice.isShowing());
        // Destroying the activity must dismiss the notice.
        shell.destroy();
        assertFalse(notice.isShowing());
    }
}
