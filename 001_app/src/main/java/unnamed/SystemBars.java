package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import repository.AppRepository;

/**
 * Colours the status and navigation bars for day or night, with dark icons by day.
 */
public final class SystemBars {
    private SystemBars() {
    }

    public static void setup(Activity activity) {
        boolean night = AppRepository.prefs().isNightMode();
        var window = activity.getWindow();
        int color = night ? Color.BLACK : Color.WHITE;
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);
        window.getDecorView().setSystemUiVisibility(night ? 0
                : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
}
