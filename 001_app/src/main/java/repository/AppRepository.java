package repository;

import android.app.Application;
import android.content.Context;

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
import app.tabs.session.DelegatingTabStoreProvider;
import app.tabs.session.FileTabStoreProvider;

import database.DatabaseHolder;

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

    // Settings (issue 4): the app database and its settings table, and the remote app config.
    private DatabaseHolder databaseHolder;

    public synchronized DatabaseHolder databaseHolder() {
        if (databaseHolder == null) {
            databaseHolder = new DatabaseHolder(app);
        }
        return databaseHolder;
    }

    public SettingDao menuItemDao() {
        return SettingDaoFactory.of(this::databaseHolder).get();
    }

    public FeatureToggleClient featureToggleClient() {
        return new FeatureToggleClient(prefs.getConfigUrl(ApiConfig.BASE_URL), "", prefs, app.getCacheDir().getPath());
    }

    /**
     * Fetches the remote app config (or its cached copy) and loads it into the app settings.
     */
    public void syncFeatures() {
        DefaultAppSettings.getInstance().load(new ToggleListSource(featureToggleClient().fetchToggles()));
    }

    public Links getLinks() {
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
    }
}
