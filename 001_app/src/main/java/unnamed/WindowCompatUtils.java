package unnamed;

import android.os.Build;
import android.view.WindowManager;

public final class WindowCompatUtils {
    private WindowCompatUtils() {
    }

    /**
     * Sets the window's display cutout mode (API 28 and later): 1 lets content reach into the
     * cutout on the short edges.
     */
    public static void setCutoutMode(WindowManager.LayoutParams lp, int mode) {
        if (Build.VERSION.SDK_INT >= 28) {
            lp.layoutInDisplayCutoutMode = mode;
        }
    }
}
