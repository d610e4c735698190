/*
 * Robolectric tests of tab sessions and the entry points around them. They cover open tabs
 * surviving a restart both in memory and from disk, FileTabStore's Bundle and JSON copies
 * agreeing, and an empty session file being discarded. They also cover the Custom Tabs connection
 * service answering a bound client, Trampoline routing VIEW intents to CustomTab or Shell, and
 * closed tabs being listed, restored and searched. Tests that wait on background work use await,
 * which polls a condition while draining the main looper. start sets the launch count so Shell
 * opens the browser rather than the welcome screen.
 */
package mark.via;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import app.AppFiles;
import app.tabs.session.FileTabStore;
import app.tabs.session.TabState;

import browser.tab.BundleTab;
import browser.tab.Tab;

import java.io.FileWriter;
import java.util.List;
import java.util.function.BooleanSupplier;

import mark.via.browser.ClosedTabsFragment;
import mark.via.service.CustomTabsConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import repository.AppRepository;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls up to 200 times, 10 ms apart (about two seconds), idling the main looper each round so
     * posted results land; the final assert fails the test if the condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Shell start(Intent intent) {
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("launch_count", 1).commit();
        return Robolectric.buildActivity(Shell.class, intent.setClass(app, Shell.class)).setup().get();
    }

    @Test
    public void openTabsComeBackAfterRestart() throws Exception {
        var first = Robolectric.buildActivity(Shell.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://a.example/"))
                .setClass(app, Shell.class));
        // The preference is written after the controller is built but before setup, which is when
        // Shell starts.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("launch_count", 1).commit();
        first.setup();
        shadowOf(Looper.getMainLooper()).idle();
        // A second VIEW intent on the running fragment opens a second tab, giving the two tabs
        // counted later.
        first.get().getBrowserFragment().handleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://b.example/")));
        first.pause().stop().destroy();

        // A second start in the same process keeps the open tabs as they are.
        var open = AppRepository.getInstance().tabManager();
        start(new Intent(Intent.ACTION_MAIN));
        // The wait for a pending save has no assert of its own: it runs out after about two
        // seconds, and then the same in-memory manager must still hold both tabs.
        for (int i = 0; i < 200 && !open.storage().hasPending(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, open.getTabs().size());

        AppRepository.create(app); // a new process: nothing kept in memory
        start(new Intent(Intent.ACTION_MAIN));
        var tabs = AppRepository.getInstance().tabManager();
        // Tabs come back from disk in the background, so the test waits for them instead of
        // asserting at once.
        await(() -> tabs.getTabs().size() == 2);
        // The tab current at restart is the last one opened, b.example.
        assertEquals("https://b.example/", tabs.getCurrent().getUrl());
    }

    @Test
    public void bundleAndJsonCopyAgree() {
        // The store works directly on the app's files, with no activity.
        var store = new FileTabStore(new AppFiles(app));
        // Four tabs, one built from an empty Bundle and two without titles; index 2 selects
        // b.example.
        List<Tab> tabs = List.of(BundleTab.of("https://a.example/", "A"), new BundleTab(new Bundle()),
                BundleTab.of("https://b.example/", null), BundleTab.of("https://c.example/", null));
        assertTrue(store.save(new TabState(tabs, 2)));
        var fromBundle = store.load();
        assertEquals("https://b.example/", fromBundle.getTabs().get(fromBundle.getIndex()).getUrl());
        // Once the Bundle copy is deleted, a successful load can only come from the JSON copy,
        // which must keep the same index and the first tab's title.
        assertTrue(store.bundleFile.delete());
        var fromJson = store.load();
        assertEquals("https://b.example/", fromJson.getTabs().get(fromJson.getIndex()).getUrl());
        assertEquals("A", ((BundleTab) fromJson.getTabs().get(0)).getTitle());
    }

    @Test
    public void sessionWithNoTabsIsDiscarded() throws Exception {
        var files = new AppFiles(app);
        files.getTabJsonFile().getParentFile().mkdirs();
        try (var out = new FileWriter(files.getTabJsonFile())) {
            // The session file has an index but no tab list.
            out.write("{\"INDEX\":0}\n");
        }
        start(new Intent(Intent.ACTION_MAIN));
        // Starting the shell must delete this file in the background and leave the tab list empty.
        await(() -> !files.getTabJsonFile().exists());
        assertTrue(AppRepository.getInstance().tabManager().getTabs().isEmpty());
    }

    @Test
    public void connectionServiceAnswersBoundClient() throws Exception {
        var component = new ComponentName(app, CustomTabsConnectionService.class);
        var bind = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(app.getPackageName());
        // The connection service must be what resolves for the Custom Tabs connection action in
        // this package.
        assertEquals(component, app.getPackageManager().resolveService(bind, 0).getComponentInfo().getComponentName());
        var binder = Robolectric.setupService(CustomTabsConnectionService.class).onBind(bind);
        // Robolectric does not bind services on its own; this maps the bind intent to the
        // service's binder so bindCustomTabsService can connect.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, binder);
        // The one-element array lets the anonymous callback hand the client back to the test.
        var client = new CustomTabsClient[1];
        assertTrue(CustomTabsClient.bindCustomTabsService(app, app.getPackageName(), new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient c) {
                client[0] = c;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }));
        await(() -> client[0] != null);
        assertTrue(client[0].warmup(0));
        var session = client[0].newSession(null);
        assertNotNull(session);
        assertTrue(session.mayLaunchUrl(Uri.parse("https://a.example/"), null, null));
        // The session refuses a posted message, with result -1, and refuses a postMessage channel.
        assertEquals(-1, session.postMessage("hi", null));
        assertFalse(session.requestPostMessageChannel(Uri.parse("https://a.example/")));
    }

    /**
     * Resolves the VIEW intent as the system would, checks that it lands on Trampoline, runs it,
     * and returns the intent Trampoline started; Trampoline must already be finishing after setup.
     */
    private Intent trampoline(Intent view) {
        var resolved = app.getPackageManager().resolveActivity(view, 0).activityInfo;
        assertEquals(Trampoline.class.getName(), resolved.name);
        var activity = Robolectric.buildActivity(Trampoline.class, view.setClassName(app, resolved.name)).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void customTabsIntentOpensCustomTabWithItsScheme() {
        // The null SESSION extra is what makes this a Custom Tabs intent; the colour scheme value
        // 2 is expected to select the night theme.
        var view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://c.example/"))
                .putExtra("android.support.customtabs.extra.SESSION", (Bundle) null)
                .putExtra("androidx.browser.customtabs.extra.COLOR_SCHEME", 2);
        var next = trampoline(view);
        assertEquals(CustomTab.class.getName(), next.getComponent().getClassName());
        // The custom tab is started from exactly the intent Trampoline forwarded.
        var tab = Robolectric.buildActivity(CustomTab.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(unnamed.Themes.NIGHT, (int) shadowOf(tab).callGetThemeResId());
        var browser = tab.findBrowserFragment();
        assertTrue(browser.customTab);
        assertEquals("https://c.example/", shadowOf(browser.webView).getLastLoadedUrl());
        // A new intent must load into the same WebView rather than open another browser.
        tab.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://d.example/")));
        assertEquals("https://d.example/", shadowOf(browser.webView).getLastLoadedUrl());
    }

    @Test
    public void plainViewIntentGoesToShell() {
        // Without the session extra, the intent goes to Shell with its data unchanged.
        var next = trampoline(new Intent(Intent.ACTION_VIEW, Uri.parse("https://e.example/")));
        assertEquals(Shell.class.getName(), next.getComponent().getClassName());
        assertEquals("https://e.example/", next.getDataString());
    }

    @Test
    public void closedTabIsListedAndRestored() throws Exception {
        var shell = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://f.example/")));
        shadowOf(Looper.getMainLooper()).idle();
        var tabs = AppRepository.getInstance().tabManager();
        var browser = shell.getBrowserFragment();
        // Closing the only tab leaves the tab list empty straight away.
        browser.requireView().findViewById(R.id.tabs_close_button).performClick();
        assertTrue(tabs.getTabs().isEmpty());
        // The closed tab is recorded in the background.
        await(() -> !AppRepository.getInstance().closedTabs().getAll().isEmpty());

        browser.requireView().findViewById(R.id.tabs_closed_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        var closed = (ClosedTabsFragment) shell.getSupportFragmentManager()
                .findFragmentByTag(ClosedTabsFragment.class.getName());
        // The list fills asynchronously, so the test waits for exactly one row.
        await(() -> closed.recyclerView.getChildCount() == 1);
        // Clicking the row must reopen that tab and dismiss the closed-tabs screen.
        closed.recyclerView.getChildAt(0).performClick();
        await(() -> tabs.getTabs().size() == 1);
        assertEquals("https://f.example/", tabs.getCurrent().getUrl());
        // Any of the three states counts as the fragment being on its way out.
        assertTrue(closed.isRemoving() || closed.isDetached() || !closed.isAdded());
    }

    @Test
    public void closedTabSearchMatchesTitleOrUrlLiterally() {
        // The repository is used directly, with no activity.
        var repository = new tabs.TabRepository(app);
        var news = repository.add("https://news.example/", "Daily 100% news");
        repository.add("https://mail.example/", "Inbox");
        // "100%" matches only the news title, so % is read as a literal character and not a
        // wildcard.
        assertEquals(List.of(news.getId()), repository.search("100%", 10).stream().map(t -> t.getId()).toList());
        assertEquals(1, repository.search("mail.ex", 10).size());
        // No title or URL here contains an underscore, so the empty result shows that _ is also
        // matched literally and does not stand for any single character.
        assertTrue(repository.search("_", 10).isEmpty());
        // The first delete of an id returns true and a repeat returns false, leaving one entry.
        assertTrue(repository.delete(news.getId()));
        assertFalse(repository.delete(news.getId()));
        assertEquals(1, repository.getAll().size());
    }
}
