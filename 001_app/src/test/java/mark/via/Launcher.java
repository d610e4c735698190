/*
 * Runs the app once for manual inspection rather than asserting anything: seeds launch_count from
 * a system property, starts Shell with a MAIN or VIEW intent depending on launch.url, lets startup
 * settle, reports the container's fragment and the browser's last loaded URL, and renders the
 * window's decor view into a PNG. Native graphics mode makes the drawing produce real pixels.
 */
package mark.via;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.valmeno.support.utils.FragmentUtils;

import java.io.File;
import java.io.FileOutputStream;

import mark.via.browser.BrowserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as the launcher would: -Dlaunch.url gives a VIEW intent,
 * -Dlaunch.count the launches the device's app data already holds. Prints the screen shown and
 * the URL the page loads, and saves target/screenshot.png. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Integer.getInteger reads the launch.count system property and falls back to 0 when it is
        // absent or not a number.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putInt("launch_count", Integer.getInteger("launch.count", 0)).commit();
        var url = System.getProperty("launch.url", "");
        // An empty launch.url gives a plain launcher start; anything else is parsed as the Uri of
        // a VIEW intent.
        var intent = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        var shell = Robolectric.buildActivity(Shell.class, intent.setClass(app, Shell.class)).setup().get();
        // Sleeps so that startup work on other threads can post its results before the main looper
        // is idled.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        var shown = shell.getSupportFragmentManager().findFragmentById(FragmentUtils.CONTAINER_ID);
        System.out.println("screen: " + (shown == null ? "none" : shown.getClass().getName()));
        if (shown instanceof BrowserFragment) {
            System.out.println("page: " + shadowOf(((BrowserFragment) shown).webView).getLastLoadedUrl());
        }
        var root = shell.getWindow().getDecorView();
        // Width and height are held at least 1 because createBitmap rejects zero sizes, which an
        // unlaid-out view would give.
        var bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and opening the stream fails if the
        // target folder does not exist there.
        var file = new File("target/screenshot.png");
        try (var out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
