package app.hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valmeno.support.utils.FragmentUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import mark.via.Shell;
import mark.via.browser.BrowserFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import repository.AppRepository;

import storage.PasswordEntry;
import storage.PasswordStore;

import unnamed.PassView;

@RunWith(RobolectricTestRunner.class)
public class PasswordsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Shell shell;
    private BrowserFragment browser;
    private PasswordStore store;

    @Before
    public void start() {
        // commit() writes synchronously, so the count is stored before the activity below is
        // built.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("launch_count", 1).commit();
        // setClass makes the view intent explicit, so Robolectric builds Shell with the login URL
        // as its data.
        var intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/login")).setClass(app, Shell.class);
        // setup() takes the activity through create, start and resume, and makes it visible.
        shell = Robolectric.buildActivity(Shell.class, intent).setup().get();
        // Work queued on the main looper during setup runs here, before the fragment lookup.
        idle();
        browser = (BrowserFragment) shell.getSupportFragmentManager().findFragmentById(FragmentUtils.CONTAINER_ID);
        // entry() inserts into this store and the assertions read from it.
        store = AppRepository.passwordStore();
    }

    private static void idle() {
        // Runs only the tasks already queued on the paused Robolectric main looper and does not
        // wait for other threads, which is why await also sleeps.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) {
        // Polls at most 300 times with a 10 ms sleep, so a condition gets roughly three seconds
        // plus the time spent idling.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Interruption becomes an assertion failure, so the test cannot go on with the
                // condition unchecked.
                throw new AssertionError(e);
            }
        }
        // The check after the loop turns a timeout into an assertion failure instead of a silent
        // pass.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth-first pre-order search: the root is tested before its children, the first match in
     * child order wins, and the result is null when nothing matches.
     */
    private static View find(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Predicate<View> text(String s) {
        // Matches a TextView by its text, or any view by its content description. String.valueOf
        // turns a missing description into "null", so that branch matches only views that have one
        // set, unless s is itself "null".
        return v -> (v instanceof TextView && s.contentEquals(((TextView) v).getText()))
                || s.contentEquals(String.valueOf(v.getContentDescription()));
    }

    private static View dialogView(String s) {
        // Waits until the latest dialog is showing and holds a view with that text, then searches
        // once more to return that view.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text(s)) != null);
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text(s));
    }

    private static void chooseItem(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Takes the first ListView found in the latest dialog.
        var list = (ListView) find(dialog.getWindow().getDecorView(), v -> v instanceof ListView);
        // performItemClick needs a row view, so one is built fresh from the adapter, and the
        // position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private void post(String json) throws Exception {
        // Each message carries the bridge's own secret, the same one the first test checks in the
        // injected script. Parsing through JSONObject makes a malformed literal fail here with
        // JSONException.
        browser.pageBridge.postMessage(browser.pageBridge.getSecret(), new JSONObject(json).toString());
        idle();
    }

    private Fragment open(Class<? extends Fragment> cls) {
        FragmentUtils.open(browser, cls);
        idle();
        // The fragment is looked up by a tag equal to its class name; if the open call tagged it
        // otherwise, the result is null.
        return shell.getSupportFragmentManager().findFragmentByTag(cls.getName());
    }

    private static void click(RecyclerView list, int position) {
        // Without a measure and layout pass the RecyclerView has no view holders, and
        // findViewHolderForAdapterPosition would return null.
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private static void layout(RecyclerView list) {
        // An exact 1000 by 3000 pixel size gives the list room to bind several rows at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
    }

    private PasswordEntry entry(String id, String url, String user, String pass) {
        var e = new PasswordEntry();
        e.setId(id);
        e.setUrl(url);
        e.setHost(Uri.parse(url).getHost());
        e.setUsername(user);
        e.setPassword(pass);
        store.insert(e);
        return e;
    }

    private String lastScript() {
        // String.valueOf yields "null" before any script has run, so the contains() checks never
        // throw.
        return String.valueOf(shadowOf(browser.webView).getLastEvaluatedJavascript());
    }

    /** Saves a submitted login, shows it in the bar on the next visit and fills it after the prompt. */
    @Test
    public void submittedLoginIsSavedThenFilled() throws Exception {
        var webView = browser.webView;
        // Calling the client's onPageCommitVisible directly triggers script injection without a
        // real page load, and the evaluated script must embed the bridge secret.
        shadowOf(webView).getWebViewClient().onPageCommitVisible(webView, "https://example.org/login");
        assertTrue(lastScript().contains(browser.pageBridge.getSecret()));

        // The Java escapes produce the JSON "p\"w", so the posted password is p"w with a literal
        // quote.
        post("{\"action\":110,\"url\":\"https://example.org/login\",\"user\":\"ann\",\"pass\":\"p\\\"w\"}");
        dialogView("Save password for example.org?");
        // After item 0 is picked, the login is awaited in the store by host and user.
        chooseItem(0);
        await(() -> store.findId("example.org", "ann") != null);

        webView.loadUrl("https://example.org/next");
        // Action 109 with show set brings up the bar. The form value comes back as the last
        // element of the fill script.
        post("{\"action\":109,\"show\":1,\"form\":1}");
        var bar = (PassView) find(browser.requireView(), v -> v instanceof PassView);
        await(() -> bar.getVisibility() == View.VISIBLE && find(bar, text("ann")) != null);
        find(bar, text("ann")).performClick();
        dialogView("OK").performClick();
        // The fill array holds the user, the JSON-escaped password p\"w, and the 1 from the posted
        // form field.
        await(() -> lastScript().contains("[\"ann\",\"p\\\"w\",1]"));
    }

    /** "Never" keeps the host out of saving; a changed password for a saved user asks to update. */
    @Test
    public void neverAndUpdate() throws Exception {
        post("{\"action\":110,\"url\":\"https://example.org/login\",\"user\":\"ann\",\"pass\":\"a\"}");
        dialogView("Save password for example.org?");
        // After item 1 is picked, the await checks that saving is off for a different path on the
        // same host, so the setting applies to the whole host.
        chooseItem(1);
        await(() -> !store.isSaveEnabled("https://example.org/x"));

        // Turns saving back on for the host, so the next submission can reach the update prompt.
        store.updateHost("https://example.org", true);
        // Seeds id "1" with the old password, so the same user with a new password counts as a
        // change and not a new login.
        entry("1", "https://example.org/login", "ann", "old");
        post("{\"action\":110,\"url\":\"https://example.org/login\",\"user\":\"ann\",\"pass\":\"new\"}");
        dialogView("OK").performClick();
        // The entry keeps id "1" and gets the new password, so it was updated in place rather than
        // added.
        await(() -> "new".equals(store.loadEntry("1").getPassword()));
    }

    /** The bar's "more" opens the picker; the picked login is filled. */
    @Test
    public void pickerResultFillsLogin() throws Exception {
        entry("7", "https://other.net/", "bob", "pw");
        post("{\"action\":109,\"show\":1,\"form\":2}");
        var bar = (PassView) find(browser.requireView(), v -> v instanceof PassView);
        find(bar, text("More")).performClick();
        idle();
        var picker = (PasswordPickerDialog) browser.getChildFragmentManager().findFragmentByTag("PasswordPickerDialog");
        // The picker fills asynchronously. Two adapter items are expected for the one stored
        // login, and position 1 is then tapped.
        await(() -> picker.adapter.getItemCount() == 2);
        click(picker.recyclerView, 1);
        dialogView("OK").performClick();
        // The trailing 2 echoes the form value posted with action 109.
        await(() -> lastScript().contains("[\"bob\",\"pw\",2]"));
    }

    /** The settings page turns saving off and links to the list and the hosts. */
    @Test
    public void settingsPageSwitchAndLinks() {
        // Tapping row 0 flips the switch, and both the global setting and the per-host check then
        // read false.
        var page = (PasswordCsvFragment) open(PasswordCsvFragment.class);
        click(page.recyclerView, 0);
        assertFalse(AppRepository.prefs().getSettings().isEnabled());
        assertFalse(store.isSaveEnabled("https://example.org/"));
        // Row 2 opens the host list, which is then found by its class-name tag.
        click(page.recyclerView, 2);
        assertNotNull(shell.getSupportFragmentManager().findFragmentByTag(HostListFragment.class.getName()));
    }

    /** The manager groups by host, searches, edits after the prompt, drag-selects and bulk-deletes. */
    @Test
    public void managerListsSearchesEditsAndDeletes() throws Exception {
        // b.org goes in first and a.org second, so the "a.org" header at index 0 shows the list is
        // sorted by host and not by insertion order.
        entry("1", "https://b.org/", "bob", "1");
        entry("2", "https://a.org/", "ann", "2");
        var list = (SearchFragment) open(SearchFragment.class);
        // Two logins give four items: each host gets a header followed by its entries, with a
        // HeaderItem at index 0.
        await(() -> list.adapter.getItemCount() == 4);
        assertEquals("a.org", ((items.HeaderItem) list.adapter.getItems().get(0)).getTitle());

        // Searching "bob" leaves two items, and clearing the text brings back all four.
        list.searchInput.setText("bob");
        Thread.sleep(150);
        await(() -> list.adapter.getItemCount() == 2);
        list.searchInput.setText("");
        Thread.sleep(150);
        await(() -> list.adapter.getItemCount() == 4);

        // Position 1 is ann's login (id "2", password "2") under the a.org header. The editor
        // opens after the OK prompt.
        click(list.recyclerView, 1);
        dialogView("OK").performClick();
        idle();
        var editor = (RenameFragment) shell.getSupportFragmentManager().findFragmentByTag(RenameFragment.class.getName());
        // The password field is picked by its hint, since the editor can hold more than one
        // EditText.
        var pass = (TextView) find(editor.requireView(), v -> v instanceof android.widget.EditText
                && "Password".contentEquals(((TextView) v).getHint()));
        // The field is filled asynchronously, so the stored value "2" is awaited before it is
        // overwritten.
        await(() -> "2".contentEquals(pass.getText()));
        pass.setText("22");
        find(editor.requireView(), text("Save")).performClick();
        await(() -> "22".equals(store.loadEntry("2").getPassword()));

        // Select mode is switched on directly, and the long click then starts a drag at position
        // 1.
        list.selection.setSelectMode(true);
        var rv = list.recyclerView;
        layout(rv);
        rv.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        // One pixel below the top of position 3 keeps the pointer inside bob's row.
        float y = rv.findViewHolderForAdapterPosition(3).itemView.getTop() + 1;
        for (int action : new int[]{MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Every event uses x = 10 and the same y, and two moves then an up end the drag over
            // rows 1 to 3.
            rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
        }
        // Rows 1 to 3 include the b.org header at position 2, yet the selection counts 2.
        assertEquals(2, list.selection.count());
        list.deleteSelected();
        dialogView("OK").performClick();
        // Deletion is checked straight after the OK click, with no await.
        assertTrue(store.getAll().isEmpty());
    }

    /** A logins file cut short by a partial write is not overwritten by the next save. */
    @Test
    public void unparsableLoginsFileIsNotOverwritten() throws Exception {
        File file = new File(app.getFilesDir(), "passwords.json");
        // The JSON array stops inside the second object, so it cannot be parsed.
        String cut = "[{\"id\":\"1\",\"url\":\"https://a.org/\",\"username\":\"ann\",\"password\":\"p\"},{\"id\":\"2\"";
        Files.write(file.toPath(), cut.getBytes(StandardCharsets.UTF_8));
        // A new store on the broken file replaces the shared one for the entry() call below.
        store = new PasswordStore(file);
        entry("3", "https://b.org/", "bob", "q");
        // After the insert, the file still holds exactly the cut text.
        assertEquals(cut, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Hosts are added from a URL as https:// + host and removed from the edit dialog. */
    @Test
    public void hostsAddAndRemove() {
        var hosts = (HostListFragment) open(HostListFragment.class);
        find(hosts.requireView(), text("Add host")).performClick();
        var input = (TextView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                v -> v instanceof android.widget.EditText);
        input.setText("https://WWW.Example.com/a");
        dialogView("OK").performClick();
        assertEquals("[www.example.com]", store.getHosts().toString());
        // Listing a host turns saving off for pages on that host.
        assertFalse(store.isSaveEnabled("https://www.example.com/login"));

        // Row 0 is the only host, and tapping it opens the dialog that has Delete.
        click(hosts.recyclerView, 0);
        dialogView("Delete").performClick();
        assertTrue(store.getHosts().isEmpty());
    }
}
