package app.userscript;

import android.content.Context;

import repository.AppRepository;

/**
 * Whether user scripts may run on a page: the global switch is on and the page is http(s).
 */
public final class UserScriptMatcher {
    private UserScriptMatcher() {
    }

    public static boolean matches(Context context, String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"))
                && AppRepository.prefs().getScriptSettings().isEnabled();
    }
}
