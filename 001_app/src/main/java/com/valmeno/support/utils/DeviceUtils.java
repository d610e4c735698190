/*
 * Reads two flags from the context's current configuration: whether layout runs right to left, and
 * whether uiMode has its night bits set to yes.
 */
package com.valmeno.support.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

/** Layout direction and night mode of the context's configuration. */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    public static boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isDarkMode(Context context) {
        // The mask keeps only the night bits, so the other uiMode bits don't affect the result; an
        // undefined night mode counts as not dark.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }
}
