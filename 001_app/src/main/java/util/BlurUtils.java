package util;

import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;

/**
 * Blurs the page and its background under the dim overlay, when enabled and the system can
 * (Android 12 and later).
 */
public final class BlurUtils {
    private static final float RADIUS = 24f;
    private static boolean enabled;

    private BlurUtils() {
    }

    public static void setBlurEnabled(View host, boolean value) {
        enabled = value;
    }

    /**
     * Returns whether the views were blurred.
     */
    public static boolean applyBlur(View... views) {
        if (!enabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        }
        for (View view : views) {
            if (view != null) {
                view.setRenderEffect(RenderEffect.createBlurEffect(RADIUS, RADIUS, Shader.TileMode.CLAMP));
            }
        }
        return true;
    }

    public static void clearBlur(View... views) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        for (View view : views) {
            if (view != null) {
                view.setRenderEffect(null);
            }
        }
    }
}
