/*
 * Robolectric tests of what the Shell activity shows in its fragment container at start. The
 * outcome depends on the launch count and the app-lock flag stored in the "settings" preferences:
 * the welcome screen on first launch, the browser loading a VIEW intent's URL on later launches,
 * and an auth screen when the lock is on. launch builds the activity and then calls shown, which
 * drains the main looper and reads the container. prefs writes the two keys and must be called
 * before launch to take effect.
 */
package mark.via;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.valmeno.support.utils.FragmentUtils;

import mark.via.browser.BrowserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AuthFragment;
import unnamed.WelcomeFragment;

@RunWith(RobolectricTestRunner.class)
public class ShellStartTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Set by launch; shown needs launch to have run first.
     */
    private Shell shell;

    private Fragment launch(Intent intent) {
        // setClass sends the intent to Shell whatever action and data it carries.
        shell = Robolectric.buildActivity(Shell.class, intent.setClass(app, Shell.class)).setup().get();
        return shown();
    }

    private Fragment shown() {
        // Pending fragment transactions only commit once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return shell.getSupportFragmentManager().findFragmentById(FragmentUtils.CONTAINER_ID);
    }

    private void prefs(int launches, boolean lock) {
        // commit rather than apply writes the values synchronously, before the activity is built.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putInt("launch_count", launches).putBoolean("app_lock", lock).commit();
    }

    @Test
    public void firstLaunchShowsWelcomeThenBrowser() {
        // No preferences are written, so this start counts as the first launch.
        var shown = launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(shown instanceof WelcomeFragment);
        // Clicking start must replace the welcome screen with the browser; shown idles again so
        // the swap is visible.
        shown.requireView().findViewById(R.id.welcome_start).performClick();
        assertTrue(shown() instanceof BrowserFragment);
    }

    @Test
    public void laterLaunchLoadsViewUrl() {
        prefs(1, false);
        var shown = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a")));
        assertTrue(shown instanceof BrowserFragment);
        // The shadow WebView must have loaded the intent's URL unchanged.
        assertEquals("https://example.org/a", shadowOf(((BrowserFragment) shown).webView).getLastLoadedUrl());
    }

    @Test
    public void lockedGateShowsAuthUntilUnlocked() {
        prefs(1, true);
        var shown = launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(shown instanceof AuthFragment);
        // Here a click on unlock is enough to pass the lock and reach the browser.
        shown.requireView().findViewById(R.id.auth_unlock).performClick();
        assertTrue(shown() instanceof BrowserFragment);
    }
}
