/*
 * Reads whether the system configuration currently reports night mode, by masking the night bits
 * out of uiMode.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;

public final class NightModeUtils {
    private NightModeUtils() {
    }

    public static boolean isSystemNightMode(Context context) {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }
}
