/*
 * Drives the settings screens end to end under Robolectric through the real Shell activity,
 * reaching them the way a user does: the browser's popup menu, then rows of the settings home.
 * Each test seeds preferences in start, then uses shown to idle the main looper and fetch a
 * fragment by its class-name tag, and row to force a RecyclerView layout before clicking a
 * position. Results are checked in AppRepository.prefs(), in the adapters' items, or on the
 * browser's WebView. Dialogs are reached through ShadowDialog.getLatestDialog, so each assertion
 * depends on the order in which the clicks open them.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valmeno.support.widget.TitleBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import mark.via.R;
import mark.via.Shell;
import mark.via.browser.BrowserFragment;
import app.resources.ResourceIds;
import repository.AppRepository;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Robolectric's application context, used both for preferences and for resolving string
     * resources in assertions.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt before every test; recreate and destroy act on this same controller, so later
     * lookups must go through controller.get().
     */
    private ActivityController<Shell> controller;

    @Before
    public void start() {
        // Writes launch_count 1 synchronously with commit, so the value is already stored when
        // Shell reads preferences during setup.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("launch_count", 1).commit();
        // setup drives create, start and resume, so the browser fragment and its menu button exist
        // before any test clicks them.
        controller = Robolectric.buildActivity(Shell.class, new Intent(Intent.ACTION_MAIN).setClass(app, Shell.class)).setup();
        idle();
    }

    /**
     * Runs all tasks queued on the paused main looper, including fragment transactions and posted
     * callbacks that clicks schedule.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so a pending transaction is committed, then looks up the fragment by a tag equal
     * to the class name; this returns null when nothing was added with that tag.
     */
    private <T extends Fragment> T shown(Class<T> cls) {
        idle();
        return cls.cast(controller.get().getSupportFragmentManager().findFragmentByTag(cls.getName()));
    }

    /**
     * Scans the attached fragments instead of using a tag and returns the first BrowserFragment,
     * failing the test when there is none.
     */
    private BrowserFragment browser() {
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof BrowserFragment) return (BrowserFragment) f;
        }
        throw new AssertionError("no browser");
    }

    /**
     * Opens the overflow popup from the browser's menu button, then fires the item with the given
     * id on the most recent popup menu.
     */
    private void menu(int item) {
        browser().requireView().findViewById(R.id.browser_menu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
    }

    /**
     * The loop has no upper bound: if General holds no SwitchItem, get throws
     * IndexOutOfBoundsException once i passes the list size.
     */
    private static int switchAt(GeneralSettingsFragment general) {
        for (int i = 0; ; i++) {
            if (general.adapter.getItems().get(i) instanceof items.SwitchItem) return i;
        }
    }

    /**
     * Clicks each home row whose SettingItem id equals the given one; the loop does not stop at
     * the first match, and it assumes every home item is a SettingItem.
     */
    private void openHome(int id) {
        SettingsSearchFragment home = shown(SettingsSearchFragment.class);
        for (int i = 0; i < home.adapter.getItemCount(); i++) {
            if (((items.SettingItem) home.adapter.getItems().get(i)).getId() == id) {
                row(home.recyclerView, i).performClick();
            }
        }
    }

    /**
     * A 480 by 20000 exact measure lays out enough rows that findViewHolderForAdapterPosition
     * finds a holder; a position beyond the laid-out rows yields null and a NullPointerException.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Depth-first search of the view tree for a TextView whose whole text equals the given string.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void menuOpensHomeAndSearchOpensGeneralAtTheRow() {
        menu(R.id.menu_settings);
        SettingsSearchFragment home = shown(SettingsSearchFragment.class);
        assertNotNull(home);
        // Typing the query filters the home's results to one entry, whose row opens General with a
        // search target in its arguments.
        home.searchInput.setText("download directory");
        assertEquals(1, home.results.size());
        row(home.recyclerView, 0).performClick();
        GeneralSettingsFragment general = shown(GeneralSettingsFragment.class);
        assertNotNull(general);
        idle();
        // The locator consumed the target once it found row 14.
        assertFalse(general.requireArguments().containsKey("settings_search_target"));
        // indexOfItem maps the setting id to an adapter position, and the item there must carry id
        // 14.
        assertEquals(14, ((items.SettingItem) general.adapter.getItems().get(general.indexOfItem(14))).getId());
        // Back leaves General for the home, where Back again clears the query.
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(home.isVisible());
    }

    @Test
    public void fiveQuickTapsToggleHiddenOptions() {
        menu(R.id.menu_settings);
        SettingsSearchFragment home = shown(SettingsSearchFragment.class);
        // The row count is taken before the taps, so enabling hidden options must add exactly one
        // row.
        int rows = home.adapter.getItemCount();
        View button = home.requireView().findViewById(TitleBar.MENU_BUTTON_ID);
        for (int i = 0; i < 5; i++) {
            button.performClick();
        }
        assertTrue(AppRepository.prefs().getHiddenOptions().isEnabled());
        assertEquals(rows + 1, home.adapter.getItemCount());
    }

    @Test
    public void generalSwitchIsReadBackAfterRestart() {
        menu(R.id.menu_settings);
        openHome(1);
        GeneralSettingsFragment general = shown(GeneralSettingsFragment.class);
        int pos = switchAt(general);
        // Clicking the first switch row toggles its preference; recreate then destroys and
        // rebuilds the activity and its fragments.
        row(general.recyclerView, pos).performClick();
        controller.recreate();
        idle();
        // The old fragment reference is stale after recreate, so General is fetched again before
        // its switch state is read.
        general = shown(GeneralSettingsFragment.class);
        assertTrue(AppRepository.prefs().edit().isEnabled());
        assertTrue(((items.SwitchItem) general.adapter.getItems().get(switchAt(general))).isChecked());
    }

    @Test
    public void shadeValueReachesThePage() {
        menu(R.id.menu_shade);
        ShadeSettingFragment shade = shown(ShadeSettingFragment.class);
        // Row 0 of the shade screen opens a dialog holding a SeekBar.
        row(shade.recyclerView, 0).performClick();
        SeekBar bar = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SeekBar.class, null);
        bar.setProgress(100);
        // The listener is invoked directly with a new FrameLayout, and its stop-tracking callback
        // is what saves the progress of 100 as the shade alpha.
        new DimSeekListener(shade, new android.widget.FrameLayout(app)).onStopTrackingTouch(bar);
        assertEquals(100, AppRepository.prefs().getShadeAlpha());
        ShadowDialog.getLatestDialog().dismiss();
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        idle();
        // After Back, the browser must carry a ColorDrawable foreground whose alpha is the saved
        // 100.
        ColorDrawable dim = (ColorDrawable) browser().webView.getForeground();
        assertEquals(100, dim.getAlpha());
    }

    /**
     * Returns the first view in pre-order matching the class and, when text is non-null, that
     * exact text; the text check casts to TextView, so it is only used with TextView subclasses
     * such as Button.
     */
    private static <T extends View> T find(View view, Class<T> cls, String text) {
        if (cls.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return cls.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void autoClearChoiceIsSavedAndAppliedOnExit() {
        menu(R.id.menu_settings);
        openHome(1);
        GeneralSettingsFragment general = shown(GeneralSettingsFragment.class);
        // Row 18 opens a dialog with a ListView; checking position 1 alone and confirming with OK
        // stores auto-clear flags of 2.
        row(general.recyclerView, general.indexOfItem(18)).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(dialog, ListView.class, null).setItemChecked(1, true);
        find(dialog, Button.class, app.getString(android.R.string.ok)).performClick();
        assertEquals(2, AppRepository.prefs().getAutoClearFlags());
        // Finishing and driving pause, stop and destroy must run the clearing, which records a
        // last-clear time above 0.
        controller.get().finish();
        controller.pause().stop().destroy();
        assertTrue(AppRepository.prefs().getLastCacheClearTime() > 0);
    }

    @Test
    public void downloadFolderComesFromThePicker() {
        menu(R.id.menu_settings);
        openHome(1);
        GeneralSettingsFragment general = shown(GeneralSettingsFragment.class);
        row(general.recyclerView, general.indexOfItem(14)).performClick();
        // Row 14 must start a document-tree picker for a result rather than showing a dialog.
        var started = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.getAction());
        String tree = "content://com.android.externalstorage.documents/tree/primary%3ADownload%2Fweb";
        // The shadow hands the tree Uri back as RESULT_OK, and the stored download directory must
        // equal its string unchanged.
        shadowOf(controller.get()).receiveResult(started.intent, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse(tree)));
        idle();
        assertEquals(tree, AppRepository.prefs().getDownloadDirectory());
    }

    @Test
    public void aboutShowsTheVersion() {
        menu(R.id.menu_settings);
        openHome(5);
        AboutFragment about = shown(AboutFragment.class);
        // Row 0 of the About list must hold a TextView with the app's version text.
        assertTrue(hasText(row(about.recyclerView, 0), "7.4.1"));
        // Load settings (not listed in debug builds) fetches the app config again.
        for (int i = 0; i < about.recyclerView.getAdapter().getItemCount(); i++) {
            // The row is looked for by id, so when it is not in the list no click or toast check
            // happens.
            Object item = ((adapter.ListAdapter) about.recyclerView.getAdapter()).getItems().get(i);
            if (item instanceof items.SettingItem && ((items.SettingItem) item).getId() == 12) {
                row(about.recyclerView, i).performClick();
                assertEquals(app.getString(ResourceIds.loadSettingsMessage), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void homePageAndDownloaderRowsReachTheBrowser() throws Exception {
        // Registering a ResolveInfo for this exact VIEW intent makes the package manager report an
        // app able to open a download, which General offers as a downloader choice.
        var view = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse("https://example.org/file.bin"), "application/octet-stream");
        var info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "org.example.fetch";
        info.nonLocalizedLabel = "Fetch";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, info);
        menu(R.id.menu_settings);
        openHome(1);
        GeneralSettingsFragment general = shown(GeneralSettingsFragment.class);
        row(general.recyclerView, general.indexOfItem(10)).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Position 3 of the home-page list opens a second dialog with an address field.
        find(dialog, ListView.class, null).performItemClick(null, 3, 3);
        idle();
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(dialog, android.widget.EditText.class, null).setText("example.org/start");
        find(dialog, Button.class, app.getString(android.R.string.ok)).performClick();
        // The downloader choices load asynchronously; this polls for up to 100 rounds of 20 ms
        // until at least two entries exist.
        for (int i = 0; i < 100 && general.downloaderChoices[0].length < 2; i++) {
            Thread.sleep(20);
            idle();
        }
        row(general.recyclerView, general.indexOfItem(15)).performClick();
        // Position 1 of the downloader list selects the registered app, so the later download
        // intent must target its package.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, null).performItemClick(null, 1, 1);
        // New tab shows the chosen address; a page's download goes to the chosen app.
        menu(R.id.menu_new_tab);
        assertEquals("https://example.org/start", shadowOf(browser().webView).getLastLoadedUrl());
        shadowOf(browser().webView).getDownloadListener().onDownloadStart("https://example.org/a.zip", "", null, "application/zip", 1);
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("org.example.fetch", started.getPackage());
        assertEquals("https://example.org/a.zip", started.getDataString());
    }

    @Test
    public void multiChoiceTogglesItsBit() {
        // Shows the fragment directly with its class name as tag, which is what shown looks up.
        com.valmeno.support.utils.FragmentUtils.show(controller.get(), MultiChoiceFragment.class, null, MultiChoiceFragment.class.getName());
        MultiChoiceFragment choice = shown(MultiChoiceFragment.class);
        // Clicking row 2 alone stores flags of 4.
        row(choice.recyclerView, 2).performClick();
        assertEquals(4, AppRepository.prefs().getFlags());
    }
}
