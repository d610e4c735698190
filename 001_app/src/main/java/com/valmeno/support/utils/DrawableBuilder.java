/*
 * Chained setters store a corner radius and a fill colour, and build makes a GradientDrawable from
 * them. Fields never set stay 0, which gives square corners and a colour with zero alpha.
 */
package com.valmeno.support.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Builds a filled, optionally rounded rectangle.
 */
public class DrawableBuilder {
    private float cornerRadius;
    private int color;

    public DrawableBuilder setCornerRadius(float radius) {
        this.cornerRadius = radius;
        return this;
    }

    public DrawableBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    public Drawable build() {
        GradientDrawable drawable = new GradientDrawable();
        // Each build returns a new drawable, so one builder can produce several independent
        // backgrounds.
        drawable.setCornerRadius(cornerRadius);
        drawable.setColor(color);
        return drawable;
    }
}
