package repository;

import android.app.Application;
import android.content.Context;

import adblock.FilterStore;

import app.AppFiles;
import app.filter.BaseFieldInjector;
import app.filter.FilterEditorFragment;
import app.filter.FilterEditorInjector;
import app.filter.SettingsFragment;
import app.filter.SettingsFragmentAccessor;
import app.filter.SubscriptionsFragment;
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

    // Filters: the ad-block filter store and the filter screens.
    private FilterStore filterStore;

    public synchronized FilterStore filterStore() {
        if (filterStore == null) {
            filterStore = new FilterStore(app, prefs);
        }
        return filterStore;
    }

    public void injectSettings(SettingsFragment fragment) {
        SettingsFragmentAccessor.setConfig(fragment, prefs);
        SettingsFragmentAccessor.setManager(fragment, filterStore());
    }

    public void injectSubscriptions(SubscriptionsFragment fragment) {
        BaseFieldInjector.setModel(fragment, prefs);
        BaseFieldInjector.setPresenter(fragment, filterStore());
    }

    public void inject(FilterEditorFragment fragment) {
        FilterEditorInjector.setPresenter(fragment, filterStore());
    }

    private config.BrowserSettings browserSettings;

    /** The settings pages use, with the built-in scripts' store. */
    public static synchronized config.BrowserSettings getSettings() {
        if (instance.browserSettings == null) {
            instance.browserSettings = new config.BrowserSettings(new app.script.SettingsStore(instance.prefs.getPreferences()));
        }
        return instance.browserSettings;
    }
}
