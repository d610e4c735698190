package repository;

import android.app.Application;
import android.content.Context;

import app.AppFiles;
import app.tabs.session.DelegatingTabStoreProvider;
import app.tabs.session.FileTabStoreProvider;

import mark.via.Shell;

import prefs.AppPrefs;

import unnamed.TabManager;

/**
 * The app's component: created once by BrowserApp, it owns the stores and hands them to the
 * screens that ask for them.
 */
public class AppRepository {
    private static AppRepository instance;

    private final Application app;
    private final AppPrefs prefs;
    private final AuthGate authGate;
    private TabManager tabManager;

    private AppRepository(Application app) {
        this.app = app;
        this.prefs = new AppPrefs(app);
        this.authGate = new AuthGate(prefs);
    }

    public static AppRepository create(Application app) {
        instance = new AppRepository(app);
        return instance;
    }

    public static AppRepository getInstance() {
        return instance;
    }

    public static AppRepository from(Context context) {
        return instance;
    }

    public static AppPrefs prefs() {
        return instance.prefs;
    }

    public static AuthGate authGate() {
        return instance.authGate;
    }

    public Context getContext() {
        return app;
    }

    public AppPrefs preferences() {
        return prefs;
    }

    public synchronized TabManager tabManager() {
        if (tabManager == null) {
            var files = new AppFiles(app);
            tabManager = new TabManager(DelegatingTabStoreProvider.create(FileTabStoreProvider.create(files)));
        }
        return tabManager;
    }

    public void inject(Shell shell) {
        shell.settings = prefs;
        shell.tabManager = tabManager();
    }

    // Tabs: the closed tabs.
    private tabs.TabRepository closedTabs;

    public synchronized tabs.TabRepository closedTabs() {
        if (closedTabs == null) {
            closedTabs = new tabs.TabRepository(app);
        }
        return closedTabs;
    }

    public void inject(mark.via.browser.ClosedTabsFragment fragment) {
        mark.via.browser.TabsFragmentBinder.setRepository(fragment, closedTabs());
    }

    // Downloads (issue 3): the task store and engine, one for the process.
    private unnamed.DownloadController downloadController;

    public synchronized unnamed.DownloadController downloadController() {
        if (downloadController == null) {
            downloadController = new unnamed.DownloadController(app);
        }
        return downloadController;
    }
}
