package com.valmeno.support.utils;

import android.graphics.drawable.Drawable;

/** Drawable tinting. */
public final class DrawableUtils {
    private DrawableUtils() {
    }

    /** Tints the drawable in place and returns it. */
    public static Drawable tint(Drawable drawable, int color) {
        if (drawable != null) {
            drawable.setTint(color);
        }
        return drawable;
    }

    public static void setTint(Drawable drawable, int color) {
        tint(drawable, color);
    }
}
