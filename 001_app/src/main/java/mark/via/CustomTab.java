/*
 * A separate activity that shows a single BrowserFragment for intents that come from Custom Tabs.
 * It picks the day or night theme from the intent's color-scheme extra and builds a full-screen
 * container. It then adds the fragment with the intent's extras plus the URL and a CUSTOM_TAB
 * flag. If the auth gate is locked, the lock screen is shown instead. New intents and window focus
 * changes are passed on to the hosted fragments.
 */
package mark.via;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import app.util.LocaleUtils;

import builder.ViewBuilder;

import com.valmeno.support.utils.FragmentUtils;

import mark.via.browser.BrowserFragment;

import repository.AppRepository;

import unnamed.AuthFragment;
import unnamed.BaseActivity;
import unnamed.CutoutState;
import unnamed.DevOptions;
import unnamed.IntentHandler;
import unnamed.NightModeUtils;
import unnamed.Themes;

public class CustomTab extends BaseActivity {
    public static final int containerId = FragmentUtils.CONTAINER_ID;

    /**
     * Looks the fragment up by its class-name tag, the same tag addBrowserFragment uses. It
     * returns null when the fragment was never added, for example while the lock screen is shown.
     */
    public BrowserFragment findBrowserFragment() {
        var fragmentManager = getSupportFragmentManager();
        var fragment = fragmentManager.findFragmentByTag(BrowserFragment.class.getName());
        if (fragment instanceof BrowserFragment) {
            return (BrowserFragment) fragment;
        }
        return null;
    }

    public final void addBrowserFragment(Bundle args) {
        var controller = AppRepository.authGate();
        // When the gate is locked, only the AuthFragment is shown and args are dropped, so the
        // browser fragment is not created by this call.
        if (controller.isLocked()) {
            FragmentUtils.show(this, AuthFragment.class, AuthFragment.newArguments(1), null);
            return;
        }

        var fragmentManager = getSupportFragmentManager();
        var fragmentTransaction = fragmentManager.beginTransaction();
        // The class name is passed as the tag that findBrowserFragment later searches for.
        fragmentTransaction.replace(containerId, BrowserFragment.class, args, BrowserFragment.class.getName());
        fragmentTransaction.commit();
    }

    /**
     * The locale has to be applied here, before the activity's resources exist. With a null or
     * empty language setting, the system context is used unchanged.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        var language = AppRepository.prefs().getLanguage();
        if (!TextUtils.isEmpty(language)) {
            var es = new Configuration();
            LocaleUtils.applyLanguage(newBase, es, language);
            LocaleUtils.applyDefaults(es);
            var ctx = newBase.createConfigurationContext(es);
            super.attachBaseContext(ctx);
            return;
        }

        super.attachBaseContext(newBase);
    }

    /**
     * When this activity is the root of its task, it removes the whole task as well, so that an
     * empty task is not left in recents.
     */
    @Override
    public void finish() {
        if (isTaskRoot()) {
            finishAndRemoveTask();
            return;
        }

        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        var intent = getIntent();
        // A missing intent or missing extras both lead to an empty Bundle, so the lookups below
        // never meet a null.
        var args = intent == null ? null : intent.getExtras();
        if (args == null) {
            args = new Bundle();
        }

        var settings = AppRepository.prefs();
        // A missing extra reads as 0, which means the system setting is followed.
        var scheme = args.getInt("androidx.browser.customtabs.extra.COLOR_SCHEME",
                0);
        // 0: follow the system, 2: dark
        if (scheme == 0) {
            settings.updateNightMode(NightModeUtils.isSystemNightMode(this));
            setTheme(settings.isNightMode()
                    ? Themes.NIGHT
                    : Themes.DAY);
        } else {
            // Any nonzero scheme other than 2 picks the day theme; for example 1 gives day.
            setTheme(scheme == 2
                    ? Themes.NIGHT
                    : Themes.DAY);
        }

        // setTheme is called above, before super.onCreate, so the theme is in place before any
        // view is inflated.
        super.onCreate(savedInstanceState);

        FrameLayout v = (FrameLayout) new ViewBuilder(new FrameLayout(this), new FrameLayout.LayoutParams(-1, -1))
                .id(containerId)
                .build();
        setContentView(v);
        DevOptions.apply(this);

        // KEY_URL may be null when the intent has no data URI.
        if (intent != null) {
            args.putString("KEY_URL", intent.getDataString());
        }
        args.putBoolean("CUSTOM_TAB", true);
        addBrowserFragment(args);
        // Posted so the root insets are read after the view is attached, when cutout information
        // is available.
        v.post(() -> {
            var insets = ViewCompat.getRootWindowInsets(v);
            CutoutState.setHasCutout(insets != null && insets.getDisplayCutout() != null);
        });
    }

    /**
     * Each IntentHandler fragment is offered the intent in fragment-manager order, and the first
     * one that returns true stops the loop.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null) {
            return;
        }

        var mgr = getSupportFragmentManager();
        for (var fragment : mgr.getFragments()) {
            if (fragment instanceof IntentHandler frag) {
                if (frag.handleIntent(intent)) {
                    break;
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        var fragment = findBrowserFragment();
        if (fragment != null) {
            fragment.onWindowFocusChanged(hasFocus);
        }
    }
}
