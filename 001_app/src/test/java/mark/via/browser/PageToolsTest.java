/*
 * Robolectric tests of the reading tools on a page opened through a VIEW intent. They cover
 * read-aloud through its service, notification and receiver, reader mode and its style, and video
 * reports that drive media buttons, picture-in-picture and the fullscreen controls. openPage
 * stores a reader style and colour before the activity starts, then calls onPageCommitVisible by
 * hand so the fragment treats the page as shown. Page replies are simulated by answering the last
 * script's callback or by posting JSON to the PageBridge. Robolectric only records started
 * services, so each command is passed on by taking the next started intent and calling
 * onStartCommand.
 */
package mark.via.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import com.valmeno.support.utils.FragmentUtils;
import com.valmeno.support.widget.PlayerControllerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mark.via.Shell;
import mark.via.receiver.ReadAloudReceiver;
import mark.via.service.ReadAloudService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import unnamed.ReadAloudNotifier;
import unnamed.ReadAloudPanel;
import unnamed.SiteSettings;

@RunWith(RobolectricTestRunner.class)
public class PageToolsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by openPage, which each test calls first.
     */
    private BrowserFragment browser;

    /**
     * Starts Shell on a page, as the launcher does, and lets the page show.
     */
    private void openPage() {
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("launch_count", 1)
                .putString("read_mode_style", "p{color:red}").putInt("read_mode_color", 0xFF3366CC).commit();
        var intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a")).setClass(app, Shell.class);
        var shell = Robolectric.buildActivity(Shell.class, intent).setup().get();
        idle();
        browser = (BrowserFragment) shell.getSupportFragmentManager().findFragmentById(FragmentUtils.CONTAINER_ID);
        // The shadow WebView fires no client callbacks itself, so the commit is reported by hand.
        shadowOf(browser.webView).getWebViewClient().onPageCommitVisible(browser.webView, "https://example.org/a");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastScript() {
        return shadowOf(browser.webView).getLastEvaluatedJavascript();
    }

    /**
     * Answers the page's last script as the page would.
     */
    private void answer(String value) {
        shadowOf(browser.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        idle();
    }

    private void post(String json) {
        // Takes the bridge instance registered under its name, so its secret is the one the
        // fragment checks.
        var bridge = (PageBridge) shadowOf(browser.webView).getJavascriptInterface(PageBridge.NAME);
        bridge.postMessage(bridge.getSecret(), json);
        idle();
    }

    private Intent nextCommand() {
        // Takes the next recorded service intent off the queue, so each call must match one start,
        // in order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void readAloudSpeaksInOrderPausesAndPlaysFromIndex() {
        openPage();
        browser.readAloud();
        // The first script collects the page text through querySelectorAll. It is answered with a
        // JSON array of three sentences.
        assertTrue(lastScript().contains("querySelectorAll"));
        answer("[\"One.\",\"Two.\",\"Three.\"]");
        ServiceController<ReadAloudService> controller = Robolectric.buildService(ReadAloudService.class, nextCommand());
        // Builds the service from the first command and runs it with start id 1.
        ReadAloudService service = controller.create().startCommand(0, 1).get();
        // The panel's pause, before the speech engine is ready: nothing is spoken.
        var root = (ViewGroup) browser.requireView();
        // The panel is the root's last child, and its first child is the play and pause button.
        var panel = (ReadAloudPanel) root.getChildAt(root.getChildCount() - 1);
        panel.getChildAt(0).performClick();
        // Delivers the pause command that the panel's click started.
        service.onStartCommand(nextCommand(), 0, 2);
        // The notification's play, then its pause, through the receiver: still nothing is spoken.
        for (int i = 0; i < 2; i++) {
            Notification shown = shadowOf(app.getSystemService(NotificationManager.class))
                    .getNotification(ReadAloudNotifier.NOTIFICATION_ID);
            assertEquals(app.getString(i == 0 ? mark.via.R.string.read_aloud_play : mark.via.R.string.read_aloud_pause),
                    shown.actions[1].title.toString());
            new ReadAloudReceiver().onReceive(app, shadowOf(shown.actions[1].actionIntent).getSavedIntent());
            service.onStartCommand(nextCommand(), 0, 10 + i);
        }
        var tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The speech engine becomes ready only now. After pause, play and pause, playback is still
        // paused, so the spoken list stays empty.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        assertTrue(shadowOf(tts).getSpokenTextList().isEmpty());
        // The notification's "next" goes through the receiver with its index.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(ReadAloudNotifier.NOTIFICATION_ID);
        // The third action is next. It moves past the current sentence, so Two. and Three. are
        // spoken and the service then stops itself.
        Intent next = shadowOf(notification.actions[2].actionIntent).getSavedIntent();
        new ReadAloudReceiver().onReceive(app, next);
        service.onStartCommand(nextCommand(), 0, 3);
        idle();
        assertEquals(Arrays.asList("Two.", "Three."), shadowOf(tts).getSpokenTextList());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The panel's play on the finished page starts it over.
        panel.getChildAt(0).performClick();
        service.onStartCommand(nextCommand(), 0, 4);
        idle();
        assertEquals(Arrays.asList("Two.", "Three.", "One.", "Two.", "Three."), shadowOf(tts).getSpokenTextList());
    }

    @Test
    public void readerModeTurnsOnAndOffUnlessTheHostIsExcluded() {
        openPage();
        browser.toggleReadMode();
        // Answering 1 leads to the reader script that contains via_reader_original.
        answer("1");
        assertTrue(lastScript().contains("via_reader_original"));
        answer("0");
        // Answering that script with 0 applies the stored p{color:red} style and sets the accent
        // to the stored colour.
        assertTrue(lastScript().contains("p{color:red}"));
        assertEquals(0xFF3366CC, browser.webView.getAccentColor());
        browser.toggleReadMode();
        // The second toggle, answered 3, runs the script that removes the reader box; after
        // answering 0, the accent is -1.
        answer("3");
        assertTrue(lastScript().contains("box.remove()"));
        answer("0");
        assertEquals(-1, browser.webView.getAccentColor());
        // The style editor's result goes to the page.
        browser.editReadModeStyle();
        idle();
        var style = new android.os.Bundle();
        style.putString("text", "h1{color:blue}");
        // The editor's result arrives under edit_text_result with the text in its text key, and is
        // sent to the page straight away.
        browser.getParentFragmentManager().setFragmentResult("edit_text_result", style);
        assertTrue(lastScript().contains("h1{color:blue}"));

        // With NO_READ_MODE set for the host, the same answer of 1 no longer leads to the reader
        // script.
        SiteSettings.getInstance().setFlags("example.org", SiteSettings.NO_READ_MODE);
        browser.toggleReadMode();
        answer("1");
        assertFalse(lastScript().contains("via_reader_original"));
    }

    @Test
    public void videoReportsDriveMediaButtonsFullscreenPlayerAndPictureInPicture() {
        openPage();
        List<String> urls = new ArrayList<>();
        // Records each reported video as page and source joined by a space.
        browser.pageTools.videoUrls.setListener((page, src, title) -> urls.add(page + " " + src));
        post("{\"action\":121,\"url\":\"https://example.org/a\",\"src\":\"https://example.org/v.mp4\"}");
        assertEquals(Arrays.asList("https://example.org/a https://example.org/v.mp4"), urls);
        // After the action 120 report, a MEDIA_PLAY broadcast limited to this package makes the
        // fragment send a toggle script.
        post("{\"action\":120,\"target\":1,\"duration\":60,\"width\":1280,\"height\":720,\"paused\":2,\"priority\":3}");
        app.sendBroadcast(new Intent("mark.via.MEDIA_PLAY").setPackage(app.getPackageName()));
        idle();
        assertTrue(lastScript().contains("'toggle'"));

        // The platform feature must be present; with it, enterPictureInPicture returns true.
        shadowOf(app.getPackageManager()).setSystemFeature("android.software.picture_in_picture", true);
        assertTrue(browser.enterPictureInPicture());

        // NO_SPEED for the host is expected to hide the toolbar's second child.
        SiteSettings.getInstance().setFlags("example.org", SiteSettings.NO_SPEED);
        var video = new View(app);
        shadowOf(browser.webView).getWebChromeClient().onShowCustomView(video, () -> { });
        // The fullscreen view's script is answered with five comma-separated values, and the
        // controller becomes the second child in the video's parent.
        answer("60,1,1280,720,0");
        var controls = (PlayerControllerView) ((ViewGroup) video.getParent()).getChildAt(1);
        var toolbar = (ViewGroup) controls.getChildAt(0);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(View.GONE, toolbar.getChildAt(1).getVisibility());
        // Clicking the toolbar's third child sends a seek script with 10.0.
        toolbar.getChildAt(2).performClick();
        assertTrue(lastScript().contains("'seek',10.0"));
    }
}
