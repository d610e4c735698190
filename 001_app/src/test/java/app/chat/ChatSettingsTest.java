/*
 * Robolectric tests that drive the chat settings screens through the Shell activity. Each test
 * opens the settings index, moves on by finding views by their text and clicking them, fills
 * inputs by their place in the view tree, and checks the shown fragment, the dialogs and the saved
 * repository state. The helpers idle the main looper after each step and poll with await, because
 * saves and connection tests report back later. Local HTTP servers answer the provider requests.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valmeno.support.utils.FragmentUtils;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import llm.ProviderConfig;
import mark.via.Shell;
import repository.AppRepository;
import stubs.chat.ChatServer;

/** The chat settings jobs, from Shell: the page is opened as General settings row 34 opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ChatSettingsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Shell shell;

    private Fragment openSettings() {
        // commit() writes synchronously, so the value is stored before the activity is built.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("launch_count", 1).commit();
        shell = Robolectric.buildActivity(Shell.class, new Intent(Intent.ACTION_MAIN).setClass(app, Shell.class)).setup().get();
        // The fragment shown at that moment is passed to FragmentUtils.open, and shown() then
        // idles the looper so the transaction has run before the new fragment is returned.
        FragmentUtils.open(shown(), SettingsIndexFragment.class);
        return shown();
    }

    private Fragment shown() {
        // Idling first runs pending fragment transactions and posted work, so the lookup sees the
        // current fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return shell.getSupportFragmentManager().findFragmentById(FragmentUtils.CONTAINER_ID);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 250 times with 20 ms sleeps, about five seconds, idling the main looper
        // each time so results posted to it are delivered. The final assertTrue fails the test if
        // the condition never held.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The view under root showing this text or description. */
    private static View find(View view, String text) {
        // The text is compared with the content description or the TextView text as a
        // CharSequence. A view without a description gives the string "null" here, which matches
        // only the text "null".
        if (text.contentEquals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The search is depth-first in child order, so the first matching view in layout order
        // wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The list row holding this text. */
    private View row(String text) throws InterruptedException {
        await(() -> find(shown().requireView(), text) != null);
        View v = find(shown().requireView(), text);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    private void click(String text) throws InterruptedException {
        await(() -> find(shown().requireView(), text) != null);
        find(shown().requireView(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View dialog() throws InterruptedException {
        // Waits until the latest dialog exists and is showing, then returns its decor view so it
        // can be searched by text.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private void pick(View root, int position) {
        // Descends through child view groups until it reaches a ListView, then clicks the given
        // position there without a view. ShadowDialog.reset() afterwards forgets the dialog, so
        // the next dialog() waits for a new one.
        ListView list = root instanceof ListView ? (ListView) root : null;
        for (int i = 0; list == null && i < ((ViewGroup) root).getChildCount(); i++) {
            if (((ViewGroup) root).getChildAt(i) instanceof ViewGroup) pick(((ViewGroup) root).getChildAt(i), position);
        }
        if (list != null) list.performItemClick(null, position, position);
        ShadowDialog.reset();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int field, String text) {
        edit(field).setText(text);
    }

    private EditText edit(int field) {
        // Collects each EditText of the shown fragment in depth-first order. Field numbers index
        // that order, so adding or reordering inputs in a layout shifts them.
        java.util.List<EditText> edits = new java.util.ArrayList<>();
        collect(shown().requireView(), edits);
        return edits.get(field);
    }

    private static void collect(View v, java.util.List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void providerAddedListedSelectedTestedAndEdited() throws Exception {
        // Port 0 lets the stub bind a free port. Its baseUrl is typed as the provider endpoint,
        // and the finally block stops it.
        ChatServer server = new ChatServer(0);
        try {
            assertTrue(openSettings() instanceof SettingsIndexFragment);
            // With no provider saved, the selected-provider row shows the "none" text; clicking it
            // opens the choice list.
            row(app.getString(mark.via.R.string.none)).performClick();
            assertTrue(shown() instanceof ChoiceListFragment);
            click("Add");
            pick(dialog(), 0); // the first preset
            assertTrue(shown() instanceof ChatConfigFragment);
            row("gpt-4o-mini");
            // The preset arrives with a model row; deleting it leaves only the models added below,
            // so the saved list is exactly [m1, m2].
            find(row("gpt-4o-mini"), "Delete").performClick();
            type(0, "Stand-in");
            type(1, server.baseUrl());
            type(2, "key");
            for (String model : new String[]{"m1", "m2"}) {
                type(3, model);
                // Each model is typed into field 3 and then added, which keeps the order m1 then
                // m2.
                click(app.getString(mark.via.R.string.add_model));
            }
            click(app.getString(mark.via.R.string.test));
            assertNotNull(find(dialog(), "m1: test"));
            // Forgetting the test dialog makes later dialog() calls wait for a fresh one.
            ShadowDialog.reset();
            click(app.getString(mark.via.R.string.save));
            await(() -> shown() instanceof ChoiceListFragment);
            row("Stand-in").performClick();
            ProviderConfig saved = AppRepository.providers().list().get(0);
            // URL and model list are joined into one string, so a single assertion checks both.
            assertEquals(server.baseUrl() + "|[m1, m2]", saved.getBaseUrl() + "|" + saved.getModels());
            // The selection is polled because it is stored after the click; the clicked provider's
            // id must become the selected key.
            await(() -> saved.getId().equals(AppRepository.prefs().getSelectedKey()));

            row("Stand-in").performLongClick();
            // The long press opens a popup window, not a dialog, so it is read from the
            // application shadow.
            View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            pick(popup, 0); // edit
            await(() -> edit(0).getText().toString().equals("Stand-in"));
            type(0, "Renamed");
            // Back with an unsaved rename must ask first; confirming saves, so the list then shows
            // the new name.
            shell.getOnBackPressedDispatcher().onBackPressed();
            View ask = dialog();
            assertNotNull(find(ask, app.getString(mark.via.R.string.unsaved_changes)));
            find(ask, app.getString(mark.via.R.string.confirm_save)).performClick();
            await(() -> shown() instanceof ChoiceListFragment);
            row("Renamed");
            // The second back returns to the index, whose provider row must now show the renamed
            // provider.
            shell.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(shown() instanceof SettingsIndexFragment);
            row("Renamed");
        } finally {
            server.stop();
        }
    }

    @Test
    public void testShowsErrorTextForClosedPort() throws Exception {
        int port;
        // Binding port 0 and closing the socket leaves a port number with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        openSettings();
        row(app.getString(mark.via.R.string.none)).performClick();
        click("Add");
        pick(dialog(), 1);
        type(1, "http://127.0.0.1:" + port + "/v1");
        type(2, "key");
        click(app.getString(mark.via.R.string.test));
        View shownDialog = dialog();
        assertNotNull(find(shownDialog, app.getString(mark.via.R.string.test_details)));
        // The error text comes only after the connection attempt fails, so it is polled; the
        // dialog is first found by its details label.
        await(() -> find(shownDialog, "java.net.ConnectException: Connection refused") != null);
    }

    @Test
    public void outdatedTestResultLeavesTheLatestTestRunning() throws Exception {
        // The first test's answer comes while the second test waits for its own.
        AtomicInteger calls = new AtomicInteger();
        // secondAsked holds the first request until the second arrives. firstAnswered holds the
        // second request until the first response is sent, and its extra 500 ms sleep keeps the
        // second request pending while the first answer reaches the app.
        CountDownLatch secondAsked = new CountDownLatch(1);
        CountDownLatch firstAnswered = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool is needed because two exchanges block on each other at once; HttpServer's
        // default executor runs exchanges on one thread, so the first would wait forever.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            boolean first = calls.incrementAndGet() == 1;
            try {
                if (first) {
                    secondAsked.await();
                } else {
                    secondAsked.countDown();
                    firstAnswered.await();
                    Thread.sleep(500);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // The message content is "first" or "second", so the dialog shows which answer was
            // applied.
            byte[] body = ("{\"choices\":[{\"message\":{\"content\":\"" + (first ? "first" : "second") + "\"}}]}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
            if (first) firstAnswered.countDown();
        });
        server.start();
        try {
            openSettings();
            row(app.getString(mark.via.R.string.none)).performClick();
            click("Add");
            pick(dialog(), 1);
            type(1, "http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
            type(2, "key");
            click(app.getString(mark.via.R.string.test));
            // The second test starts only after the first request has reached the server and a
            // second of main-looper time has passed.
            await(() -> calls.get() == 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            click(app.getString(mark.via.R.string.test));
            // Passes only when the later test's answer is shown; the earlier answer, which arrives
            // meanwhile, must not take its place.
            await(() -> ShadowDialog.getLatestDialog() != null
                    && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "second") != null);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void promptRuleSavedFromMoreSettings() throws Exception {
        openSettings();
        row(app.getString(mark.via.R.string.moreSettings)).performClick();
        click("Add");
        pick(dialog(), 0); // a page rule
        assertTrue(shown() instanceof RuleEditorFragment);
        // Waits until the editor shows its {{webpage_title}} variable row before typing.
        row("{{webpage_title}}");
        // The name contains a newline and the template ends in \r\n. After saving, the name is
        // expected as "Sumup" and the row summary as "{{webpage_title}}, {{time}}".
        type(0, "Sum\nup");
        type(1, "Title {{webpage_title}} {{input}} at {{time}}\r\n");
        click(app.getString(mark.via.R.string.save));
        await(() -> shown() instanceof MoreSettingsFragment);
        row("{{webpage_title}}, {{time}}");
        row("Sumup").performClick();
        await(() -> edit(0).getText().toString().equals("Sumup"));
        shell.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shown() instanceof MoreSettingsFragment);
    }

    @Test
    public void promptRuleStaysInEditorWhenStoreCannotSave() throws Exception {
        // Writes "[{", which is not complete JSON, into the rules store file before the activity
        // starts, so the save is meant to fail.
        java.nio.file.Files.write(new java.io.File(app.getFilesDir(), "prompt_rules.json").toPath(), "[{".getBytes());
        openSettings();
        row(app.getString(mark.via.R.string.moreSettings)).performClick();
        click("Add");
        pick(dialog(), 0);
        type(0, "Sum");
        type(1, "Title {{webpage_title}}");
        click(app.getString(mark.via.R.string.save));
        // await can't be used here because the editor is shown before the save as well. A fixed
        // wait of about 25 × 20 ms gives the save time to finish before the editor and its input
        // are checked.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shown() instanceof RuleEditorFragment);
        assertEquals("Sum", edit(0).getText().toString());
    }
}
