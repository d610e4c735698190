/*
 * Reads values through the context's theme: colour and drawable attributes come from a one-entry
 * styled-attribute array that is recycled after each read, and resource ids come from the theme's
 * resolveAttribute. resolve, getAttrColor and getColor all forward to resolveColor, and
 * getArrayString forwards to getArrayItem. hasBlank builds on isShorterThan, so a null or short
 * array counts as blank before any element is read.
 */
package com.valmeno.support.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/** Theme attribute values, string-array entries and input checks. */
public final class ColorUtils {
    private ColorUtils() {
    }

    public static int resolveColor(Context context, int attr) {
        // The array holds only attr, so index 0 below refers to that attribute.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            // Gives 0 when the theme doesn't set the attribute.
            return array.getColor(0, 0);
        } finally {
            // Recycled in finally, so the TypedArray is handed back even when getColor throws.
            array.recycle();
        }
    }

    public static int resolve(Context context, int attr) {
        return resolveColor(context, attr);
    }

    public static int getAttrColor(Context context, int attr) {
        return resolveColor(context, attr);
    }

    public static int getColor(Context context, int attr) {
        return resolveColor(context, attr);
    }

    public static Drawable resolveDrawable(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getDrawable(0);
        } finally {
            array.recycle();
        }
    }

    public static Drawable getDrawable(Context context, int attr) {
        return resolveDrawable(context, attr);
    }

    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references through to the final resource; 0 comes back when the
        // attribute doesn't resolve.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static String getArrayItem(Context context, int arrayRes, int index) {
        String[] array = context.getResources().getStringArray(arrayRes);
        // An out-of-range index, negative ones included, gives "" instead of an exception; e.g.
        // index 3 on a three-entry array gives "".
        return index >= 0 && index < array.length ? array[index] : "";
    }

    public static String getArrayString(Context context, int arrayRes, int index) {
        return getArrayItem(context, arrayRes, index);
    }

    public static boolean isShorterThan(String[] array, int length) {
        return array == null || array.length < length;
    }

    /** True when fewer than count values are given or one of the first count is blank. */
    public static boolean hasBlank(String[] array, int count) {
        // Checking length first keeps the loop below from reading a null array or reading past its
        // end.
        if (isShorterThan(array, count)) {
            return true;
        }
        for (int i = 0; i < count; i++) {
            if (array[i] == null || array[i].trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
