/*
 * Turns a list of FilterItem into a horizontal row of RadioButton chips. Each button takes its
 * item's id, so the RadioGroup's checked id is the filter id. setFilters replaces any existing
 * buttons, and bindFilterButton styles each one with themed text colors and tint, no radio circle
 * and 4dp margins on every side.
 */
package com.valmeno.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

import app.resources.DimenIds;
import com.valmeno.support.utils.ColorUtils2;
import com.valmeno.support.utils.ResourceUtils;
import theme.ThemeColors;
import theme.ViewSkinner;

public class FilterGroup extends RadioGroup {

    /**
     * Kept in step with the child buttons: both are cleared together and grow one item at a time.
     */
    public final List<FilterItem> filters = new ArrayList<FilterItem>();

    public final void initGroup() {
        setOrientation(HORIZONTAL);
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            }
        });
    }

    /**
     * Null arguments are ignored.
     */
    public final void bindFilterButton(RadioButton button, FilterItem item) {
        if (button == null || item == null) {
            return;
        }

        // The RadioGroup reports checks by view id, so filter ids need to be unique within the
        // group.
        button.setId(item.getId());
        button.setText(item.getLabel());
        // The resource is already in pixels, hence the PX unit.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimensionPixelSize(getContext(), DimenIds.filterTextSize));
        button.setSingleLine(true);
        button.setMaxLines(1);

        int colorNormal = ThemeColors.getTextColorNormal(getContext());
        button.setTextColor(ThemeColors.getTextColorStateList(getContext(), colorNormal));
        // Removing the button drawable hides the radio circle, leaving only text and background.
        button.setButtonDrawable(null);
        int padding = ColorUtils2.dpToPx(getContext(), 8);
        button.setPadding(padding, 0, padding, 0);
        button.setMinWidth(ColorUtils2.dpToPx(getContext(), 48));
        button.setMinHeight(ColorUtils2.dpToPx(getContext(), 28));
        button.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        lp.leftMargin = ColorUtils2.dpToPx(getContext(), 4);
        lp.rightMargin = ColorUtils2.dpToPx(getContext(), 4);
        lp.topMargin = ColorUtils2.dpToPx(getContext(), 4);
        lp.bottomMargin = ColorUtils2.dpToPx(getContext(), 4);
        button.setLayoutParams(lp);

        ColorUtils2.applyButtonTint(button,
                ThemeColors.getTint(getContext()));

        ViewSkinner.applySkin(button);
    }

    public void setFilters(List<FilterItem> list) {
        // Old buttons and items are dropped only when some exist, so setFilters replaces rather
        // than appends.
        if (filters.size() > 0) {
            filters.clear();
            removeAllViews();
        }

        // Iteration stops at the first null element, and any items after it are not added.
        for (FilterItem i : list) {
            if (i == null) {
                break;
            }

            RadioButton button = new RadioButton(getContext());
            bindFilterButton(button, i);
            addView(button);

            filters.add(i);
        }
    }

    public void setOnFilterCheckListener(OnFilterCheckListener l) {

    }

    public static class FilterItem {

        public final int id;
        public final String label;

        public FilterItem(int id, String label) {
            this.id = id;
            this.label = label;
        }

        public int getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }
    }

    public static interface OnFilterCheckListener {

    }

    public FilterGroup(Context context) {
        this(context, null);
    }

    public FilterGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        initGroup();
    }

}
