/*
 * Thin wrappers over Context and Resources lookups for colours, dimensions, drawables and
 * permissions. getActivity unwraps a context to the activity behind it, and ColorUtils2.getWindow
 * relies on it.
 */
package com.valmeno.support.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/** Resource getters and context lookups. */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    public static int getColor(Context context, int res) {
        return context.getColor(res);
    }

    public static float getDimension(Context context, int res) {
        // Returns the size in pixels as a float, already scaled for density; getDimensionPixelSize
        // below turns it into a whole pixel size.
        return context.getResources().getDimension(res);
    }

    public static int getDimensionPixelSize(Context context, int res) {
        return context.getResources().getDimensionPixelSize(res);
    }

    public static Drawable getDrawable(Context context, int res) {
        return context.getDrawable(res);
    }

    /** The activity the context is or wraps, or null. */
    public static Activity getActivity(Context context) {
        // Each ContextWrapper layer is peeled off through getBaseContext until an Activity turns
        // up. A context that is not a wrapper ends the loop with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static boolean hasPermission(Context context, String permission) {
        // A runtime check against the permissions granted to this app.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
