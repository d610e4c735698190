/*
 * Robolectric tests that start the Shell activity with a launch count of 1 in the settings
 * preferences and check home-page behaviour through the BrowserFragment found in the fragment
 * container. The first test imports two bookmarks, opens a new tab, and reads the generated HTML
 * and CSS files from disk to check the tiles, the escaping and the icon size. The second drives
 * the result-page engine chips from a finished page load. The third checks that typed words and
 * the home page's search link both load the chosen engine's search URL. Each test builds its own
 * activity and idles the main looper after each step, so posted work runs before the asserts.
 */
package mark.via.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.core.util.Pair;

import com.valmeno.support.utils.FragmentUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.features.DefaultAppSettings;
import app.homepage.HomepageBuilder;
import app.settings2.MenuItem;
import mark.via.common.widget.ChipStripView;
import mark.via.Shell;
import repository.AppRepository;
import unnamed.BackupEntry;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Writes launch_count 1 and icon_width 60 with commit(), which writes synchronously, so both
     * values are stored before the activity is built. The CSS assertion in the first test depends
     * on the 60.
     */
    private BrowserFragment start() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("launch_count", 1)
                .putInt("icon_width", 60).commit();
        Shell shell = Robolectric.buildActivity(Shell.class, new Intent(Intent.ACTION_MAIN).setClass(app, Shell.class)).setup().get();
        // Runs the work posted to the main looper during setup, so the fragment is attached before
        // it is looked up in the container.
        shadowOf(Looper.getMainLooper()).idle();
        return (BrowserFragment) shell.getSupportFragmentManager().findFragmentById(FragmentUtils.CONTAINER_ID);
    }

    /**
     * Polls up to 100 times, about 5 seconds in all. Each try idles the main looper and checks
     * whether the WebView's last loaded URL ends with the suffix, then sleeps 50 ms so work on
     * other threads can finish. It returns the full URL, or fails with an AssertionError if the
     * suffix never appears.
     */
    private static String loaded(BrowserFragment f, String end) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(f.webView).getLastLoadedUrl();
            if (url != null && url.endsWith(end)) return url;
            Thread.sleep(50);
        }
        throw new AssertionError("not loaded: " + end);
    }

    @Test
    public void newTabShowsHomePageWithBookmarksAsTiles() throws Exception {
        AppRepository.getInstance().database().importBookmarks(Pair.create(List.of(), List.of(
                new BackupEntry("a", "", " <b>news</b> ", "news.example.org/today", 0, 0, 0),
                new BackupEntry("b", "", "Mail", "https://mail.example.com/?q=\"x\"", 1, 0, 0))));
        BrowserFragment f = start();
        loaded(f, "/homepage2.html"); // a start with no tabs shows it too
        // Opening a tab with a null URL is expected to show the home page file again.
        f.tabManager.open(null);
        String url = loaded(f, "/homepage2.html");
        String html = Files.readString(new File(url.substring("file://".length())).toPath());
        // Splitting on the box class gives one more piece than there are matches, so 2 means
        // exactly two tiles, one per imported bookmark.
        assertEquals(2, html.split("class=\"box\"").length - 1);
        // The tile colour is computed from the bookmark URL as stored, with no scheme, and must be
        // a lowercase six-digit hex colour.
        String news = HomepageBuilder.toHexColor("news.example.org/today");
        assertTrue(news.matches("#[0-9a-f]{6}"));
        // The letter N is the first letter of the stripped title news, upper-cased, on the colour
        // computed above. The double space inside the tag is part of the expected markup.
        assertTrue(html, html.contains("<p class=\"title\" aria-hidden=\"true\"  style=\"background:" + news + ";\">N</p>"));
        assertTrue(html.contains("<a href=\"https://news.example.org/today\" title=\"news\">"));
        // The quotes in the URL become &quot; inside the href attribute, while the plain title
        // Mail is kept as it is.
        assertTrue(html.contains("<a href=\"https://mail.example.com/?q=&quot;x&quot;\" title=\"Mail\">"));
        // the icon size setting reaches the stylesheet: 60px tiles, corners of half the radius
        String css = Files.readString(new File(f.requireContext().getFilesDir(), "homepage.css").toPath());
        // With icon_width 60, width and height are 60px and border-radius is 15px.
        assertTrue(css.contains(".overlay { position: absolute; left: 0; top: 0; border-radius: 15px; width: 60px; height: 60px; }"));
        // the tab keeps no URL, so it shows the home page again
        assertEquals(null, f.tabManager.getCurrent().getUrl());
    }

    @Test
    public void resultPageChipsRerunTheQueryOnAnotherEngine() {
        BrowserFragment f = start();
        // A custom item of type 2 whose content is a template with a %s slot. Once inserted
        // through the DAO, it is expected to appear as the strip's last chip.
        MenuItem custom = MenuItem.create(0, "Find");
        custom.setType(2);
        custom.setContent("https://find.example.org/?lang=en&k=%s");
        AppRepository.getInstance().menuItemDao().insertOne(custom);
        String page = "https://www.google.com/search?q=web+browser&hl=en";
        f.webView.loadUrl(page);
        // The shadow WebView fires no client callbacks by itself, so onPageFinished is called by
        // hand to make the fragment look at the result URL.
        shadowOf(f.webView).getWebViewClient().onPageFinished(f.webView, page);
        ChipStripView chips = f.engineChips.view;
        assertEquals(View.VISIBLE, chips.getVisibility());
        // The chip selected for the matched page is the one whose id is -1.
        assertEquals(-1, chips.items.get(chips.selectedIndex).getId());
        // findItemForUrl returns the matching item paired with the query taken from q, with the +
        // turned back into a space.
        assertEquals("web browser", chips.findItemForUrl(page).second);
        int last = chips.items.size() - 1;
        assertEquals("Find", chips.items.get(last).getTitle());
        // Measuring and laying out the strip at 3000 by 100 gives the RecyclerView room to bind
        // every chip, so the last position has a view holder to click.
        chips.measure(View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        chips.layout(0, 0, 3000, 100);
        chips.recyclerView.findViewHolderForAdapterPosition(last).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The query goes into the %s slot with + for the space, and the template's lang parameter
        // is kept in front of it.
        assertEquals("https://find.example.org/?lang=en&k=web+browser", shadowOf(f.webView).getLastLoadedUrl());
        assertEquals(last, chips.selectedIndex);
        // a page no engine made hides the strip
        shadowOf(f.webView).getWebViewClient().onPageFinished(f.webView, "https://example.org/?q=a");
        assertEquals(View.GONE, chips.getVisibility());
    }

    @Test
    public void typedWordsSearchTheChosenEngine() {
        BrowserFragment f = start();
        // dsUrl is a field on a shared singleton, so it is set back to null in the finally block;
        // otherwise later tests in the same process would see the changed engine.
        DefaultAppSettings.getInstance().dsUrl = "bn";
        try {
            f.addressBar.submit("web browser");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("https://www.bing.com/search?q=web+browser", shadowOf(f.webView).getLastLoadedUrl());
            // the home page's search box goes the same way
            assertTrue(shadowOf(f.webView).getWebViewClient().shouldOverrideUrlLoading(f.webView, "via://search?q=home%20page"));
            assertEquals("https://www.bing.com/search?q=home+page", shadowOf(f.webView).getLastLoadedUrl());
        } finally {
            DefaultAppSettings.getInstance().dsUrl = null;
        }
    }
}
