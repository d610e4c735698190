/*
 * Resizes and optionally tints a TextView's compound drawables. A configured width or height is
 * used directly, and when only one is given the other follows the drawable's aspect ratio. Both
 * setCompoundDrawables overrides set each drawable's bounds and tint before passing it to
 * TextView. refreshDrawables pushes the current drawables back through
 * setCompoundDrawablesWithIntrinsicBounds, which ends in the overridden setCompoundDrawables, so a
 * new size or tint reaches them. The size and tint start from XML attributes read in the
 * constructor.
 */
package com.valmeno.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import app.resources.StyleableIds;
import com.valmeno.support.utils.DrawableUtils;

public class DrawableSizeTextView extends TextView {

    public float drawableWidth;
    public float drawableHeight;
    public int drawableTint;

    /**
     * Precedence is explicit height, then a height scaled from the explicit width, then the
     * intrinsic height. With drawableWidth 24 and an intrinsic size of 48x32, the result is 32 *
     * (24 / 48) = 16.
     */
    public final int computeHeight(Drawable drawable) {
        if (drawable == null) return 0;

        int result;
        if (drawableHeight > 0) {
            result = (int) drawableHeight;
        } else if (drawableWidth > 0) {
            if (drawable.getIntrinsicWidth() > 0) {
                result = (int) (drawable.getIntrinsicHeight() * (drawableWidth / drawable.getIntrinsicWidth()));
            } else {
                result = (int) drawableWidth;
            }
        } else {
            result = drawable.getIntrinsicHeight();
        }

        return result;
    }

    /**
     * This mirrors computeHeight. With drawableHeight 24 and an intrinsic size of 48x32, the
     * result is 48 * (24 / 32) = 36.
     */
    public final int computeWidth(Drawable drawable) {
        if (drawable == null) return 0;

        int result;
        if (drawableWidth > 0) {
            result = (int) drawableWidth;
        } else if (drawableHeight > 0) {
            if (drawable.getIntrinsicHeight() > 0) {
                result = (int) (drawable.getIntrinsicWidth() * (drawableHeight / drawable.getIntrinsicHeight()));
            } else {
                result = (int) drawableHeight;
            }
        } else {
            result = drawable.getIntrinsicWidth();
        }

        return result;
    }

    public final void setDrawableBounds(Drawable drawable, int tintColor, int width, int height) {
        if (drawable == null) {
            return;
        }

        // A tint of 0 means no tint, so fully transparent black cannot be used as a tint.
        if (tintColor != 0) {
            DrawableUtils.setTint(drawable, tintColor);
        }
        drawable.setBounds(0, 0, width, height);
    }

    public void setDrawableSize(float width, float height) {
        drawableHeight = height;
        drawableWidth = width;

        refreshDrawables();
    }

    public final void refreshDrawables() {
        // With neither size set this returns early, so a tint change alone does not reach
        // drawables that are already set.
        if (!(drawableWidth > 0) && !(drawableHeight > 0)) {
            return;
        }

        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawablesWithIntrinsicBounds(
                drawables[0], drawables[1], drawables[2], drawables[3]
        );
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        setDrawableBounds(left, drawableTint, computeWidth(left), computeHeight(left));
        setDrawableBounds(right, drawableTint, computeWidth(right), computeHeight(right));
        setDrawableBounds(top, drawableTint, computeWidth(top), computeHeight(top));
        setDrawableBounds(bottom, drawableTint, computeWidth(bottom), computeHeight(bottom));

        super.setCompoundDrawables(left, top, right, bottom);
    }

    @Override
    public void setCompoundDrawablesRelative(Drawable start, Drawable top, Drawable end, Drawable bottom) {
        setDrawableBounds(start, drawableTint, computeWidth(start), computeHeight(start));
        setDrawableBounds(end, drawableTint, computeWidth(end), computeHeight(end));
        setDrawableBounds(top, drawableTint, computeWidth(top), computeHeight(top));
        setDrawableBounds(bottom, drawableTint, computeWidth(bottom), computeHeight(bottom));

        super.setCompoundDrawablesRelative(start, top, end, bottom);
    }

    public void setDrawableTint(int tintColor) {
        if (drawableTint == tintColor) {
            return;
        }

        drawableTint = tintColor;

        refreshDrawables();
    }

    public DrawableSizeTextView(Context context) {
        this(context, null);
    }

    public DrawableSizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawableSizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray styled = context.obtainStyledAttributes(attrs, StyleableIds.DrawableSizeTextView, defStyleAttr, 0);
        drawableWidth = styled.getDimension(StyleableIds.DrawableSizeTextView_drawableWidth, 0);
        drawableHeight = styled.getDimension(StyleableIds.DrawableSizeTextView_drawableHeight, 0);
        drawableTint = styled.getColor(StyleableIds.DrawableSizeTextView_drawableTint, 0);
        styled.recycle();

        // Re-applies sizing to any drawables already present now that the size and tint fields are
        // loaded.
        refreshDrawables();
    }

}
