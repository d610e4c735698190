/*
 * Chained setters store two colours, and build makes a StateListDrawable with a ColorDrawable for
 * each. Both colours stay 0, meaning zero alpha, if never set.
 */
package com.valmeno.support.utils;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * A background with one colour normally and another while pressed.
 */
public class StateDrawableBuilder {
    private int normalColor;
    private int pressedColor;

    public StateDrawableBuilder setNormalColor(int color) {
        normalColor = color;
        return this;
    }

    public StateDrawableBuilder setPressedColor(int color) {
        pressedColor = color;
        return this;
    }

    public Drawable build() {
        StateListDrawable drawable = new StateListDrawable();
        // Order matters here: the list picks the first entry whose state set matches, and the
        // empty set below matches every state. Adding it first would mean the pressed colour never
        // shows.
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        drawable.addState(new int[0], new ColorDrawable(normalColor));
        return drawable;
    }
}
