/*
 * Robolectric tests of the filter settings, run through Shell. Settings rows are clicked by
 * adapter position after a forced layout, dialogs are read from ShadowDialog, and results are
 * checked in preferences, the filter store, FilterUtils and the subscription rows. One test serves
 * a filter list from a local HTTP server and follows it from adding through updating to viewing
 * its lines. The last test checks which rule lines FilterParser accepts.
 */
package app.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;
import com.valmeno.support.utils.FragmentUtils;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.util.FilterUtils;
import filters.FilterParser;
import items.SwitchItem;
import mark.via.Shell;
import model.Setting;
import recycler.ListItemView;
import repository.AppRepository;

@RunWith(RobolectricTestRunner.class)
public class FiltersTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Shell shell;

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 300 polls of 10 ms, about three seconds, idling the main looper after each sleep
        // so results posted to it are handled.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return shell.getSupportFragmentManager().findFragmentById(FragmentUtils.CONTAINER_ID);
    }

    /** The settings home opens the filter settings this way. */
    private SettingsFragment openSettings() {
        // commit() writes synchronously, so the value is stored before the activity is built.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("launch_count", 1).commit();
        shell = Robolectric.buildActivity(Shell.class, new Intent(Intent.ACTION_MAIN).setClass(app, Shell.class)).setup().get();
        FragmentUtils.open(shown(), SettingsFragment.class);
        return (SettingsFragment) shown();
    }

    private static View find(View view, String text) {
        // Matches on part of the text, so a row or message is found by a fragment, such as a rule
        // quoted inside an error dialog.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first view of the type in depth-first order, or null.
     */
    private static <T> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void click(androidx.recyclerview.widget.RecyclerView list, int position) {
        // A RecyclerView has no child views until it is measured and laid out. Scrolling, then
        // measuring and laying out at 1080×1920, makes the holder at this position exist; without
        // it, findViewHolderForAdapterPosition returns null.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View dialog() {
        // getLatestDialog is null until some dialog has been shown, so callers must have opened
        // one first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void settingsSwitchesAndBuiltInScript() {
        SettingsFragment settings = openSettings();
        // Row 0 is the main filter switch; one click leaves filtering off in the saved config.
        click(settings.recyclerView, 0);
        assertFalse(AppRepository.prefs().getFilterConfig().isEnabled());
        // Row 5 (before the translator row 6) switches the built-in auto-expand script (-99): created on, then read back off.
        int row = settings.adapter.getItems().size() - 2;
        assertEquals(5, ((SwitchItem) settings.adapter.getItems().get(row)).getId());
        click(settings.recyclerView, row);
        assertTrue(FilterUtils.isEnabled());
        click(settings.recyclerView, row);
        assertFalse(FilterUtils.isEnabled());
        // Switching off keeps the script in the store once it has been created.
        assertNotNull(FilterUtils.getSettings().getScriptStore().getScript(-99));
    }

    @Test
    public void customRulesSavedWithBadLineReported() throws Exception {
        SettingsFragment settings = openSettings();
        click(settings.recyclerView, 2);
        FilterEditorFragment editor = (FilterEditorFragment) shown();
        // Four lines: a comment, two valid rules and one that doesn't parse. The file keeps the
        // text exactly as typed, while the rule count is expected as 2.
        String text = "! mine\n||ads.example.com^$third-party\nbad rule here\nexample.com##.banner";
        editor.editText.setText(text);
        editor.saveAndExit();
        // Polled until a dialog quoting the bad line appears.
        await(() -> ShadowDialog.getLatestDialog() != null && find(dialog(), "bad rule here") != null);
        assertEquals(text, new String(Files.readAllBytes(new File(editor.filterStore.getRulesPath()).toPath()), StandardCharsets.UTF_8));
        assertEquals(2, AppRepository.prefs().getRuleCount());
    }

    @Test
    public void untouchedEditorWithoutRulesLeavesAtOnce() throws Exception {
        SettingsFragment settings = openSettings();
        click(settings.recyclerView, 2);
        FilterEditorFragment editor = (FilterEditorFragment) shown();
        // Waits until the editor allows leaving; then one back press returns to settings with no
        // dialog in between.
        await(editor::canExit);
        shell.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shown() instanceof SettingsFragment);
    }

    @Test
    public void subscriptionFromLocalUrlUpdatesAndShowsRules() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Five lines: header, comment, a network rule, an element rule and an unparsable regex.
        // The file view later lists all five, with the network rule third.
        byte[] list = "[Adblock Plus 2.0]\n! list\n||ads.example^\n##.ad\n/bad[/\n".getBytes(StandardCharsets.UTF_8);
        server.createContext("/list.txt", exchange -> {
            exchange.sendResponseHeaders(200, list.length);
            exchange.getResponseBody().write(list);
            exchange.close();
        });
        server.start();
        try {
            SettingsFragment settings = openSettings();
            click(settings.recyclerView, 3);
            SubscriptionsFragment subs = (SubscriptionsFragment) shown();
            // Interval: 7 days, kept after an update run.
            subs.showFilterDialog(null, 0);
            // Picks interval item 3 by position and id without a view.
            first(dialog(), android.widget.ListView.class).performItemClick(null, 3, 3);
            assertEquals(3, subs.getFilterIndex());

            subs.showEditDialog(-1, null);
            // The URL points at the local server's list; OK must close the dialog and add the
            // subscription as the last row.
            first(dialog(), EditText.class).setText("http://127.0.0.1:" + server.getAddress().getPort() + "/list.txt");
            find(dialog(), "OK").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            int row = subs.adapter.getItems().size() - 1;
            Setting item = (Setting) subs.adapter.getItems().get(row);
            click(subs.recyclerView, row);
            assertTrue(item.isChecked());
            // A long press opens the menu and leaves the entry checked.
            View pressed = subs.recyclerView.findViewHolderForAdapterPosition(row).itemView;
            long down = SystemClock.uptimeMillis();
            // A real long press: down, then a second of looper time so the long-press timeout
            // fires, then up.
            pressed.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            pressed.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(item.isChecked());
            // The update fetches from the local server; updating is polled until it turns false.
            subs.updateSubscriptions();
            await(() -> !subs.updating);
            assertEquals(2, item.getPageCount());
            View rowView = subs.recyclerView.findViewHolderForAdapterPosition(row).itemView;
            assertTrue(((TextView) rowView.findViewById(ListItemView.SUMMARY)).getText().toString().startsWith("2 pages"));
            assertEquals(3, subs.getFilterIndex());
            // The subscription saved at the same index carries the row's URL, so the store and the
            // list agree.
            assertEquals(item.getUrl(), AppRepository.getInstance().filterStore().getSubscriptions()
                    .get(subs.items.size() - 1).getUrl());

            // Opens the line list of the downloaded file; the lines are polled until all 5 are
            // loaded.
            FragmentUtils.open(subs, FileListFragment.class, FileListFragment.newArguments(item.getFile(), item.getTitle()));
            FileListFragment files = (FileListFragment) shown();
            await(() -> files.items.size() == 5);
            assertEquals("||ads.example^", files.items.get(2));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void parserTellsRulesApart() {
        // Accepted: network rules with options, exception rules, element hiding with domain lists
        // and exceptions, regex rules and the list header. Rejected: spaces in a rule, unknown
        // options, empty or broken selectors, broken regexes and an empty domain option.
        for (String ok : new String[]{"||ads.example.com^", "@@||good.example^$document", "##.ad",
                "example.com,~shop.example.com##div[id=\"x\"]", "example.com#@#.ad", "/banner\\d+/",
                "||x.example^$script,domain=a.example|~b.example", "[Adblock Plus 2.0]"}) {
            assertNotNull(ok, FilterParser.parse(ok));
        }
        for (String bad : new String[]{"bad rule", "||x^$nosuchoption", "##", "##div[id", "/a(/",
                "a b.example##.x", "||x^$domain="}) {
            assertNull(bad, FilterParser.parse(bad));
        }
    }
}
