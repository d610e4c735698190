package unnamed;

import android.app.Activity;
import android.webkit.WebView;

import repository.AppRepository;

/**
 * The developer options switch: while on, pages can be inspected with the WebView debugger.
 */
public final class DevOptions {
    private DevOptions() {
    }

    public static boolean isEnabled() {
        var repo = AppRepository.getInstance();
        return repo != null && repo.preferences().getPreferences().getBoolean("dev_options", false);
    }

    public static void apply(Activity activity) {
        WebView.setWebContentsDebuggingEnabled(isEnabled() || DebugMode.Companion.isEnabled());
    }
}
