package app.util;

import android.content.Context;

import repository.AppRepository;

/**
 * What the browser opens at start-up, as the start code reads it: 2 the homepage, 10 the last
 * session, 1 a new tab, 0 nothing new.
 */
public final class StartupHelper {
    private StartupHelper() {
    }

    /** Choosing the start-up page needs saved tabs to restore, which this build always keeps. */
    public static boolean isAvailable(Context context) {
        return true;
    }

    public static void apply(Context context, int type) {
        AppRepository.prefs().getPreferences().edit().putInt("startup_page", type).apply();
    }
}
