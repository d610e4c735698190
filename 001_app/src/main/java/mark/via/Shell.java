/*
 * The main browser activity. In onCreate it injects settings and the tab manager, applies the
 * night or day theme, builds the fragment container and checks for pending tabs on an IO thread.
 * On a fresh start it runs upgrade work if needed. It then shows the welcome screen on first
 * launch, or else the main page behind the auth gate. After a recreation, the fragment manager
 * restores the fragments, so only the background tasks run again. Later it reacts to system
 * night-mode changes and sends key events, new intents and focus changes to the fragments.
 */
package mark.via;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;

import app.util.LocaleUtils;

import autodispose2.SingleSubscribeProxy;

import com.valmeno.support.utils.FragmentUtils;

import app.util.ActionDispatcher;

import executor.TaskExecutor;

import io.reactivex.rxjava3.core.Single;

import logging.Logger;

import mainthread.UiSchedulers;

import mark.via.browser.BrowserFragment;

import prefs.AppPrefs;

import repository.AppRepository;

import rx.LifecycleScopes;

import unnamed.AppHooks;
import unnamed.AuthFragment;
import unnamed.BaseActivity;
import unnamed.CutoutState;
import unnamed.DevOptions;
import unnamed.IntentHandler;
import unnamed.NightModeAware;
import unnamed.NightModeUtils;
import unnamed.Preloader;
import unnamed.SessionRestorer;
import unnamed.StartupWork;
import unnamed.SystemBars;
import unnamed.TabManager;
import unnamed.TabResult;
import unnamed.Themes;
import unnamed.UpgradeState;
import unnamed.WelcomeFragment;
import unnamed.WindowCompatUtils;

public class Shell extends BaseActivity implements FragmentOnAttachListener {
    /**
     * This class never assigns it, yet onCreate reads it right after controller.inject(this), so
     * it must be set by that call.
     */
    public AppPrefs settings;

    /**
     * A one-shot flag: the decor layout refresh in onWindowFocusChanged runs only on the first
     * focus gain.
     */
    public boolean layoutApplied;

    /**
     * Holds the context as it was before locale wrapping; getHostContext falls back to this
     * activity while it is still null.
     */
    public Context baseContext = null;

    /**
     * Like settings, this is not assigned here and is first used inside the IO task started in
     * onCreate.
     */
    public TabManager tabManager;

    @Override
    public void onAttachFragment(FragmentManager fm, Fragment f) {
        for (var fragment : getSupportFragmentManager().getFragments()) {
        }
    }

    /**
     * Loading the session and the prepare step in map both come before observeOn; the
     * discard-or-restore callback runs on the main scheduler.
     */
    public void restoreTabs() {
        ((SingleSubscribeProxy) Single.fromCallable(SessionRestorer::load)
                .map(session -> {
                    var data = (SessionRestorer.Session) session;
                    // A session with no tabs skips prepare and carries a null result, which makes
                    // the callback discard it.
                    var result = data.hasTabs()
                            ? SessionRestorer.prepare(this, data)
                            : null;
                    return new Pair(data, result);
                })
                .subscribeOn(TaskExecutor.io())
                .observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(this)))
                .subscribe(loaded -> {
                    var response = (Pair) loaded;
                    var result = response.second;
                    var data = response.first;
                    // A null result, whether from an empty session or from prepare, means the
                    // saved session is discarded rather than restored.
                    if (result == null) {
                        SessionRestorer.discard(this, (SessionRestorer.Session) data);
                        return;
                    }

                    SessionRestorer.restore(this, (SessionRestorer.Session) data, ((TabResult) result).getValue());
                }, err -> {
                    Logger.error((Throwable) err);
                });
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Saved before the locale wrapping below, so getHostContext can still return the unwrapped
        // context.
        baseContext = newBase;
        var language = AppRepository.prefs().getLanguage();
        if (!TextUtils.isEmpty(language)) {
            var config = new Configuration();
            LocaleUtils.applyLanguage(newBase, config, language);
            LocaleUtils.applyDefaults(config);
            var ctx = newBase.createConfigurationContext(config);
            super.attachBaseContext(ctx);
            return;
        }

        super.attachBaseContext(newBase);
    }

    public BrowserFragment getBrowserFragment() {
        var fragmentManager = getSupportFragmentManager();
        var fragment = fragmentManager.findFragmentByTag(BrowserFragment.class.getName());
        if (fragment instanceof BrowserFragment) {
            return (BrowserFragment) fragment;
        }
        return null;
    }

    public Context getHostContext() {
        return baseContext == null
                ? this
                : baseContext;
    }

    /**
     * Background tasks start even when the gate is locked; only the choice between the lock screen
     * and the browser depends on the lock.
     */
    public void showMainPage() {
        initBackgroundTasks();
        var controller = AppRepository.authGate();
        if (controller.isLocked()) {
            FragmentUtils.show(this, AuthFragment.class, AuthFragment.newArguments(1), null);
            return;
        }

        FragmentUtils.show(this, BrowserFragment.class, null, BrowserFragment.class.getName());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        var fragment = getBrowserFragment();
        // The fragment gets the first chance at the key only when it exists and isResumed() is true. If
        // handleKeyEvent returns false, normal dispatch still runs.
        if (fragment == null || !fragment.isResumed()) {
            return super.dispatchKeyEvent(event);
        }

        return fragment.handleKeyEvent(event)
                || super.dispatchKeyEvent(event);
    }

    /**
     * The preload job gets the application context rather than the activity; DevOptions.apply runs
     * on the calling thread.
     */
    public final void initBackgroundTasks() {
        var ctx = getApplicationContext();
        TaskExecutor.execute(() -> {
            Preloader.preload(ctx);
        });

        DevOptions.apply(this);
    }

    /**
     * Settings: fetches the app config again (the About page's load-settings row).
     */
    public void loadSettings() {
        TaskExecutor.execute(AppRepository.getInstance()::syncFeatures);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.debug("BrowserApp::onConfigurationChanged, check shouldNightMode2Change");
        super.onConfigurationChanged(newConfig);

        // Returns early when updateNightMode returns false, so the theme and fragments change only
        // when it reports true.
        if (!settings.updateNightMode(NightModeUtils.isSystemNightMode(this))) {
            return;
        }

        final var night = settings.isNightMode();
        setTheme(night
                ? Themes.NIGHT
                : Themes.DAY);

        var fragmentManager = getSupportFragmentManager();
        var fragments = fragmentManager.getFragments();
        for (var fragment : fragments) {
            // Null fragments, and fragments for which isDetached() is true, are skipped; only
            // NightModeAware fragments are told the new mode.
            if (fragment == null || fragment.isDetached()) {
                continue;
            }

            if (fragment instanceof NightModeAware) {
                var f = (NightModeAware) fragment;
                f.onNightModeChanged(night);
            }
        }
        Logger.debug("BrowserApp::shouldNightModeChange, setTheme. night: %s",
                night);
    }

    /**
     * The order matters: inject first so settings exists, then the theme and system bars, and only
     * then super.onCreate, which builds the views with that theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        var ts = SystemClock.elapsedRealtime();
        Logger.debug("Shell::onCreate");

        var controller = AppRepository.from(this);
        controller.inject(this);
        settings.updateNightMode(NightModeUtils.isSystemNightMode(this));
        setTheme(settings.isNightMode()
                ? Themes.NIGHT
                : Themes.DAY);
        SystemBars.setup(this);

        super.onCreate(savedInstanceState);

        // Display cutouts exist from API 28, so the window's cutout mode is set only there.
        if (Build.VERSION.SDK_INT >= 28) { // Android Pie & up
            var lp = getWindow().getAttributes();
            WindowCompatUtils.setCutoutMode(lp, 1);
        }

        var v = FragmentUtils.createContainer(this);
        setContentView(v);

        var fragmentManager = getSupportFragmentManager();
        // This listener is registered here and removed again in onDestroy.
        fragmentManager.addFragmentOnAttachListener(this);

        ((SingleSubscribeProxy) Single.fromCallable(() -> {
            // Both storage calls run on the IO thread; restorePending runs on the main thread and
            // only when hasPending returned true. Errors are only logged as warnings.
            tabManager.storage().prepare();
            return tabManager.storage().hasPending();
        }).subscribeOn(TaskExecutor.io()).observeOn(UiSchedulers.mainThread()).to(LifecycleScopes.from(this))).subscribe(hasPending -> {
            if ((Boolean) hasPending) {
                tabManager.restorePending();
            } else {
                // Tab session: a saved session with no tabs to open is discarded.
                restoreTabs();
            }
        }, err -> {
            Logger.warn((Throwable) err);
        });

        // A null state means a fresh start. Otherwise the activity is being recreated and its
        // fragments come back without being shown again here.
        if (savedInstanceState == null) {
            if (UpgradeState.getInstance().needsUpgrade() || UpgradeState.getInstance().needsRepair()) {
                TaskExecutor.execute(() -> {
                    StartupWork.run(this);
                });
            }

            // A launch count of 0 shows the welcome screen; 1 or more goes straight to the main
            // page.
            if (settings.getLaunchCount() >= 1) {
                showMainPage();
            } else {
                FragmentUtils.show(this, WelcomeFragment.class, null, null);
            }
        } else {
            initBackgroundTasks();
        }

        AppHooks.onActivityCreate(this);
        // Posted so the root insets are read once the container is attached, when cutout
        // information is available.
        v.post(() -> {
            var insets = ViewCompat.getRootWindowInsets(v);
            CutoutState.setHasCutout(insets != null && insets.getDisplayCutout() != null);
        });
        Logger.debug("Shell::onCreate, cost time: %d",
                SystemClock.elapsedRealtime() - ts);
    }

    @Override
    public void onDestroy() {
        getSupportFragmentManager().removeFragmentOnAttachListener(this);
        // Settings: leaving the app clears what the auto-clear setting names.
        if (isFinishing() && settings != null) {
            ActionDispatcher.applyFlags(this, settings, AppRepository.getInstance().getScriptStore(), null, null);
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null) {
            return;
        }

        var mgr = getSupportFragmentManager();
        for (var fragment : mgr.getFragments()) {
            if (fragment instanceof IntentHandler) {
                var frag = (IntentHandler) fragment;
                if (frag.handleIntent(intent)) {
                    break;
                }
            }
        }
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        var browserFragment = getBrowserFragment();
        if (browserFragment != null) {
            browserFragment.onUserLeaveHint();
        }
    }

    /**
     * The flag is set before posting, so later focus gains never post again, even if this first
     * posted check skips the update.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !layoutApplied) {
            layoutApplied = true;
            var decor = getWindow().getDecorView();
            decor.post(() -> {
                // The layout is re-applied with the window's current attributes only while the
                // decor is still attached and the activity is not finishing.
                if (decor.isAttachedToWindow() && !isFinishing()) {
                    getWindowManager().updateViewLayout(decor, getWindow().getAttributes());
                }
            });
        }

        // Focus changes go to the browser fragment whether or not the layout refresh above ran.
        var browserFragment = getBrowserFragment();
        if (browserFragment != null) {
            browserFragment.onWindowFocusChanged(hasFocus);
        }
    }
}
