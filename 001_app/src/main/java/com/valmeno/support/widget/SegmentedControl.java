/*
 * Builds a row of equal-width items, each a TextView with an icon above a label, from parallel
 * arrays of labels and drawables. One child index is highlighted with a bold label in the
 * highlight color and, when a tint is set, an icon tinted the same color. Styling values come from
 * XML in the constructor. The setters only store values, so existing items change only when
 * rebuilt by setItems or, for colors, restyled by styleItem. Tapping an item highlights it and
 * then notifies the listener with its index.
 */
package com.valmeno.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import app.resources.StyleableIds;
import com.valmeno.support.utils.ResourceUtils;

/**
 * A row of icon items with one highlighted item. Supports drawable color tint, and item layout params.
 */
public class SegmentedControl extends LinearLayout {

    public int itemTintColor;
    public int itemHighlightColor;
    public int itemTextColor;
    public int itemTextSize;
    public int itemDrawableWidth;
    public int itemDrawableHeight;
    public int itemDrawablePadding;

    /**
     * Child index of the highlighted item. -1 means none.
     */
    public int highlighted = -1;
    public Drawable itemBackground;

    /**
     * Arrays of four values ordered left, top, right, bottom, matching their use in setItems.
     */
    public final int[] itemPadding = new int[4];
    public final int[] itemMargins = new int[4];

    public OnHighlightChangedListener highlightListener;

    public final void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray styled = context.obtainStyledAttributes(
                attrs,
                StyleableIds.SegmentedControl,
                defStyleAttr,
                defStyleRes
        );

        itemTintColor = styled.getColor(StyleableIds.SegmentedControl_itemTintColor, Color.TRANSPARENT);
        // The fallback of 14 is in pixels, not sp.
        itemTextSize = styled.getDimensionPixelSize(StyleableIds.SegmentedControl_itemTextSize, 14);
        itemTextColor = styled.getColor(StyleableIds.SegmentedControl_itemTextColor, Color.BLACK);
        itemHighlightColor = styled.getColor(StyleableIds.SegmentedControl_itemHighlightColor, Color.BLUE);

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        itemDrawablePadding = styled.getDimensionPixelSize(
                StyleableIds.SegmentedControl_itemPadding, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, dm)
        );
        itemDrawableWidth = styled.getDimensionPixelSize(
                StyleableIds.SegmentedControl_itemDrawableWidth, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, dm)
        );
        // Height falls back to the resolved width, so icons are square unless both are given.
        itemDrawableHeight = styled.getDimensionPixelSize(
                StyleableIds.SegmentedControl_itemDrawableHeight, itemDrawableWidth
        );
        int padding = styled.getDimensionPixelSize(
                StyleableIds.SegmentedControl_itemPadding, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, dm)
        );
        // A single attribute value is copied to all four sides.
        Arrays.fill(itemPadding, padding);

        int margin = styled.getDimensionPixelSize(
                StyleableIds.SegmentedControl_itemMargins, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm)
        );
        Arrays.fill(itemMargins, margin);

        itemBackground = styled.getDrawable(StyleableIds.SegmentedControl_itemBackground);

        styled.recycle();
    }

    public void setItemsFromResource(int labelsResId, int[] drawableIds, int defaultIndex) {
        setItemsFromDrawableIds(
                getContext().getResources().getStringArray(labelsResId),
                drawableIds, defaultIndex
        );
    }

    public void setItemsFromDrawableIds(String[] labels, int[] drawableIds, int defaultIndex) {
        // Drawables pair with labels by index, so this array needs at least as many entries as
        // there are labels.
        final int drawableNum = drawableIds.length;
        final Drawable[] drawables = new Drawable[drawableNum];
        for (int i = 0; i < drawableNum; i++) {
            drawables[i] = ResourceUtils.getDrawable(getContext(), drawableIds[i]);
        }

        setItems(labels, drawables, defaultIndex);
    }

    public void setItems(String[] labels, Drawable[] drawables, int defaultIndex) {
        // Rebuilding removes all old children, so the highlight index is reset to defaultIndex
        // rather than kept.
        removeAllViews();
        highlighted = defaultIndex;

        final int itemNum = labels.length;
        // One params object is shared by every item: width 0 with weight 1 splits the row evenly.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                LayoutParams.WRAP_CONTENT
        );
        params.leftMargin = itemMargins[0];
        params.topMargin = itemMargins[1];
        params.rightMargin = itemMargins[2];
        params.bottomMargin = itemMargins[3];
        params.weight = 1;
        // If a setter zeroed one side, it takes the other side's value. If both are 0, both stay
        // 0.
        if (itemDrawableWidth == 0) {
            itemDrawableWidth = itemDrawableHeight;
        }
        if (itemDrawableHeight == 0) {
            itemDrawableHeight = itemDrawableWidth;
        }
        for (int i = 0; i < itemNum; i++) {
            // A final copy of the loop index is captured by the click listener.
            final int index = i;

            Drawable itemDrawable = drawables[i];
            // Bounds are set explicitly here because setCompoundDrawables uses them as given.
            itemDrawable.setBounds(0, 0, itemDrawableWidth, itemDrawableHeight);

            TextView item = new TextView(getContext());
            item.setText(labels[i]);
            item.setCompoundDrawables(null, itemDrawable, null, null);
            item.setGravity(Gravity.CENTER);
            item.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemTextSize);
            item.setPadding(itemPadding[0], itemPadding[1], itemPadding[2], itemPadding[3]);
            item.setCompoundDrawablePadding(itemDrawablePadding);
            item.setLayoutParams(params);
            item.setMaxLines(1);
            item.setEllipsize(TextUtils.TruncateAt.END);
            // A Drawable holds one callback view, so each item gets its own instance built from
            // the background's constant state.
            item.setBackground(itemBackground.mutate().getConstantState().newDrawable());

            item.setClickable(true);
            item.setFocusable(true);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener fires even when the tapped item was already highlighted; only
                    // the restyling is skipped then.
                    setHighlighted(index);

                    if (highlightListener != null) {
                        highlightListener.onHighlightChanged(index);
                    }
                }
            });

            TextView tv = item;
            // A defaultIndex of -1 or out of range leaves every item in the normal style.
            styleItem(tv, i == defaultIndex);

            addView(tv);
        }
    }

    public final void styleItem(TextView item, boolean select) {
        if (item == null) {
            return;
        }

        item.setTextColor(select ? itemHighlightColor : itemTextColor);
        item.setTypeface(Typeface.defaultFromStyle(select ? Typeface.BOLD : Typeface.NORMAL));

        // Index 1 is the top drawable, where setItems puts the icon.
        Drawable icon = item.getCompoundDrawables()[1];
        if (icon != null) {
            if (itemTintColor != Color.TRANSPARENT) {
                // SRC_ATOP recolors the icon's opaque pixels while keeping its alpha. With a
                // transparent tint the filter is cleared and icons keep their own colors even when
                // highlighted.
                icon.setColorFilter(select ? itemHighlightColor : itemTintColor, PorterDuff.Mode.SRC_ATOP);
            } else {
                icon.setColorFilter(null);
            }
        }
    }

    public int getHighlighted() {
        return highlighted;
    }

    public void setHighlightChangedListener(OnHighlightChangedListener l) {
        this.highlightListener = l;
    }

    public void setHighlighted(int index) {
        if (index == highlighted) {
            return;
        }

        // getChildAt returns null for an index outside the children, such as the initial -1, and
        // styleItem ignores null.
        styleItem((TextView) getChildAt(highlighted), false);
        styleItem((TextView) getChildAt(index), true);

        // The index is stored even if no child exists there.
        highlighted = index;
    }

    public void setItemBackground(Drawable bg) {
        itemBackground = bg;
    }

    public void setItemBackgroundResource(int res) {
        if (res == 0) return;
        itemBackground = ResourceUtils.getDrawable(getContext(), res);
    }

    public void setItemDrawablePadding(int padding) {
        itemDrawablePadding = padding;
    }

    public void setItemDrawableTint(int color) {
        itemTintColor = color;
    }

    public void setItemDrawableWidth(int width) {
        itemDrawableWidth = width;
    }

    public void setItemDrawaleHeight(int height) {
        itemDrawableHeight = height;
    }

    public void setItemHighlightColor(int color) {
        itemHighlightColor = color;
    }

    public void setItemTextColor(int color) {
        itemTextColor = color;
    }

    public void setItemTextSize(int size) {
        itemTextSize = size;
    }

    public static interface OnHighlightChangedListener {

        void onHighlightChanged(int index);

    }

    public SegmentedControl(Context context) {
        this(context, null);
    }

    public SegmentedControl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SegmentedControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        loadAttributes(context, attrs, defStyleAttr, 0);
    }

}
