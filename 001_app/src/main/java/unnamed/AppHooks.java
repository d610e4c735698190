package unnamed;

import android.app.Activity;
import android.app.Application;

/**
 * Process-wide hooks that BrowserApp and Shell call first thing.
 */
public final class AppHooks {
    private AppHooks() {
    }

    public static void onAppCreate(Application app) {
        AppInfo.app = app;
    }

    /**
     * Nothing runs per activity in this build; the call stays for the activities that make it.
     */
    public static void onActivityCreate(Activity activity) {
    }
}
