/*
 * Holds one app-wide instance, set by create, and builds each store the first time it is asked
 * for, then keeps returning that one. Each getter that builds a store is synchronized, most on the
 * instance and passwordStore on the class, so concurrent first calls build it only once. The
 * static accessors dereference the instance, so create must run first; before that they throw
 * NullPointerException, while getInstance and from return null. The inject methods copy the shared
 * prefs and stores into fields of the shell and of the settings, filter and tab screens.
 */
package repository;

import android.app.Application;
import android.content.Context;

import java.io.File;

import adblock.FilterStore;

import app.AppFiles;
import app.features.ApiConfig;
import app.features.DefaultAppSettings;
import app.features.FeatureToggleClient;
import app.features.ToggleListSource;
import app.settings.FragmentBinder;
import app.settings.GeneralSettingsFragment;
import app.settings.MultiChoiceFragment;
import app.settings2.SettingDao;
import app.settings2.SettingDaoFactory;
import app.filter.BaseFieldInjector;
import app.filter.FilterEditorFragment;
import app.filter.FilterEditorInjector;
import app.filter.SettingsFragment;
import app.filter.SettingsFragmentAccessor;
import app.filter.SubscriptionsFragment;
import app.script.LocalScriptStore;
import app.tabs.session.DelegatingTabStoreProvider;
import app.tabs.session.FileTabStoreProvider;
import database.HistoryStore;

import database.DatabaseHolder;

import mark.via.Shell;

import prefs.AppPrefs;
import storage.PasswordStore;
import u4.AppDatabase;

import unnamed.TabManager;

/**
 * The app's component: created once by BrowserApp, it owns the stores and hands them to the
 * screens that ask for them.
 */
public class AppRepository {
    /**
     * create replaces it on every call, and the static accessors read whichever instance was
     * created last.
     */
    private static AppRepository instance;

    private final Application app;
    private final AppPrefs prefs;
    private final AuthGate authGate;
    private TabManager tabManager;

    private AppRepository(Application app) {
        this.app = app;
        this.prefs = new AppPrefs(app);
        // AuthGate is handed the same AppPrefs object that the repository shares out.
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
        // The context is not read; every caller gets the one instance.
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
        // The tab stores are file-backed, built from the app's file locations, and wrapped in a
        // delegating provider.
        if (tabManager == null) {
            var files = new AppFiles(app);
            tabManager = new TabManager(DelegatingTabStoreProvider.create(FileTabStoreProvider.create(files)));
        }
        return tabManager;
    }

    public void inject(Shell shell) {
        shell.settings = prefs;
        // Creates the tab manager if no earlier call has.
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

    // Page tools: the window background colour chosen in the settings, -1 for the theme's
    public int getWindowBackgroundColor() {
        return prefs().getPreferences().getInt("window_background_color", -1);
    }

    // Filters: the ad-block filter store and the filter screens.
    private FilterStore filterStore;

    public synchronized FilterStore filterStore() {
        if (filterStore == null) {
            // Built with the shared prefs; the three filter screens below all receive this same
            // store.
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

    // User scripts: the script store, created on first use; its one-time flags migration runs then.
    private LocalScriptStore scriptStore;

    public synchronized LocalScriptStore getScriptStore() {
        if (scriptStore == null) {
            scriptStore = new LocalScriptStore(app);
            // The saved flags go through migrateFlags and are written back right after the store
            // is created, so this runs once per repository, not on every call. The stored long is
            // cast to int, keeping only its low 32 bits.
            prefs.putLong("script_flags", scriptStore.migrateFlags((int) prefs.getLong("script_flags")));
        }
        return scriptStore;
    }

    // Backup: the stores that backups read and restores fill.
    private HistoryStore historyStore;
    private AppDatabase database;
    private PasswordStore passwordStore;

    public synchronized HistoryStore historyStore() {
        // Each backup store gets its own JSON file in the app's private files directory.
        if (historyStore == null) historyStore = new HistoryStore(new File(app.getFilesDir(), "history.json"));
        return historyStore;
    }

    public synchronized AppDatabase database() {
        if (database == null) database = new AppDatabase(new File(app.getFilesDir(), "bookmarks.json"));
        return database;
    }

    /**
     * A static synchronized method locks the class, not the instance that the other store getters
     * lock.
     */
    public static synchronized PasswordStore passwordStore() {
        if (instance.passwordStore == null) {
            instance.passwordStore = new PasswordStore(new File(instance.app.getFilesDir(), "passwords.json"));
        }
        return instance.passwordStore;
    }

    // Passwords: the password settings.
    public static AppPrefs appPrefs() {
        return instance.prefs;
    }

    // Page tools (read aloud, reader mode): the browser's page settings.
    public static config.BrowserSettings getSettings() {
        // A new BrowserSettings over the same preferences is built on every call.
        return new config.BrowserSettings(instance.prefs.getPreferences());
    }

    // Chat settings: the chat provider configs and the prompt rules.
    private llm.ProviderRepository providers;
    private prompt.RuleStore ruleStore;

    public static llm.ProviderRepository providers() {
        // Locks the instance, the same monitor the synchronized instance methods use, so it cannot
        // race them on first creation.
        synchronized (instance) {
            if (instance.providers == null) instance.providers = new llm.ProviderRepository(new File(instance.app.getFilesDir(), "chat_providers.json"));
            return instance.providers;
        }
    }

    public static prompt.RuleStore getRuleStore() {
        synchronized (instance) {
            if (instance.ruleStore == null) instance.ruleStore = new prompt.RuleStore(new File(instance.app.getFilesDir(), "prompt_rules.json"));
            return instance.ruleStore;
        }
    }

    // Downloads: the task store and engine, one for the process.
    private unnamed.DownloadController downloadController;

    public synchronized unnamed.DownloadController downloadController() {
        if (downloadController == null) {
            downloadController = new unnamed.DownloadController(app);
        }
        return downloadController;
    }

    // Settings: the app database and its settings table, and the remote app config.
    private DatabaseHolder databaseHolder;

    public synchronized DatabaseHolder databaseHolder() {
        if (databaseHolder == null) {
            databaseHolder = new DatabaseHolder(app);
        }
        return databaseHolder;
    }

    public SettingDao menuItemDao() {
        // databaseHolder is passed as a method reference, so the holder is built only when the
        // factory calls it.
        return SettingDaoFactory.of(this::databaseHolder).get();
    }

    public FeatureToggleClient featureToggleClient() {
        // A new client is made on each call. Its base URL is what prefs.getConfigUrl returns for
        // ApiConfig.BASE_URL, and it is also given prefs and the cache directory path.
        return new FeatureToggleClient(prefs.getConfigUrl(ApiConfig.BASE_URL), "", prefs, app.getCacheDir().getPath());
    }

    /**
     * Fetches the remote app config (or its cached copy) and loads it into the app settings.
     */
    public void syncFeatures() {
        DefaultAppSettings.getInstance().load(new ToggleListSource(featureToggleClient().fetchToggles()));
    }

    public Links getLinks() {
        // Links is an inner class, so each one reads its strings through this repository's
        // Application.
        return new Links();
    }

    /** The project's web pages the About page links to. */
    public class Links {
        public String getPrimaryLink() {
            return app.getString(mark.via.R.string.link_primary);
        }

        public String getSecondaryLink() {
            return app.getString(mark.via.R.string.link_secondary);
        }
    }

    public void inject(MultiChoiceFragment fragment) {
        FragmentBinder.injectPrefs(fragment, prefs);
    }

    public void inject(GeneralSettingsFragment fragment) {
        fragment.settings = prefs;
        fragment.database = database();
        // Both database fields receive the same AppDatabase instance.
        fragment.bookmarkDatabase = database();
    }
}
