/*
 * Builds a horizontal bar of text buttons split by a Space. Left items go before the spacer and
 * right items after it, each placed by comparing its order value with items already added. Each
 * ActionItem becomes a TextView whose view id is the item id, so getButton and refreshItem find
 * buttons by that id. The style field chooses between the spacer absorbing free width (aside) and
 * buttons sharing the width equally (spread); setStyle rewrites the weights of existing children.
 * The constructor calls initViews first, because insertion positions are computed relative to the
 * spacer.
 */
package com.valmeno.support.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.resources.ColorIds;
import app.resources.DimenIds;
import app.resources.DrawableIds;
import app.resources.ThemeAttrIds;
import com.valmeno.support.utils.ColorUtils;
import com.valmeno.support.utils.ColorUtils2;
import com.valmeno.support.utils.ResourceUtils;
import theme.ThemeColors;
import theme.ViewSkinner;

public class ActionBarView extends LinearLayout {

    public Paint dividerPaint;
    public Space spacer;
    public List<ActionItem> leftItems;
    public List<ActionItem> rightItems;

    /**
     * Null items are ignored. The list keeps items in the order they were added, not in screen
     * order.
     */
    public void addLeftItem(ActionItem item) {
        if (item == null) {
            return;
        }

        if (leftItems == null) {
            leftItems = new ArrayList<>();
        }

        TextView button = new TextView(getContext());
        bindButton(button, item);

        // -1 means no later item was found. Otherwise this is the id of the first added item whose
        // order is greater than the new one. For example, with orders 10 and 20 already present, a
        // new item of order 15 targets the button of 20.
        int targetId = -1;
        for (ActionItem it : leftItems) {
            if (item.getOrder() < it.getOrder()) {
                targetId = it.getId();
                break;
            }
        }

        // Inserting at the target's index pushes the target one slot right. With no target, the
        // button lands just before the spacer, at the end of the left group. An equal order never
        // counts as greater, so it falls through to that case.
        addView(button, indexOfChild(targetId == -1 ? spacer : findViewById(targetId)));
        leftItems.add(item);
    }

    public void addRightItem(ActionItem item) {
        if (item == null) {
            return;
        }

        if (rightItems == null) {
            rightItems = new ArrayList<>();
        }

        TextView button = new TextView(getContext());
        bindButton(button, item);

        int targetId = -1;
        for (ActionItem it : rightItems) {
            if (item.getOrder() < it.getOrder()) {
                targetId = it.getId();
                break;
            }
        }

        // With no target, the button goes directly after the spacer, ahead of any right buttons
        // already there. Otherwise it goes in front of the target's button.
        addView(button, targetId == -1 ? indexOfChild(spacer) + 1 : indexOfChild(findViewById(targetId)));
        rightItems.add(item);
    }

    /**
     * State sets are matched top to bottom and the first match wins, so the empty default set must
     * come last. The disabled color keeps the RGB of normal and forces alpha to 0x80. For example,
     * 0xFF336699 becomes 0x80336699.
     */
    public final ColorStateList createTextColors(int normal, int selected) {
        //disabled selected normal
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_enabled, android.R.attr.state_selected},
                new int[]{}
        };
        // 0x80 << 24 overflows to a negative int, but OR-ing it with the masked 24-bit RGB still
        // yields the intended ARGB value.
        int alpha = 0x80 << 24;
        int disableColor = alpha | (normal & 0xffffff);
        int[] colors = new int[]{
                disableColor,
                selected,
                normal
        };

        return new ColorStateList(states, colors);
    }

    public TextView getButton(int id) {
        return findViewById(id);
    }

    public final void initViews() {
        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        setOrientation(HORIZONTAL);

        // The spacer's height is a dimension resource and its width is 0. In aside style, weight 1
        // lets it take all leftover horizontal space.
        spacer = new Space(getContext());
        LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(
                0,
                ResourceUtils.getDimensionPixelSize(getContext(), DimenIds.actionSpacerWidth)
        );
        if (style == STYLE_ASIDE) {
            spaceParams.weight = 1;
        }
        spacer.setLayoutParams(spaceParams);
        addView(spacer);

        // LinearLayout skips onDraw by default. The divider in onDraw is painted only because this
        // flag is cleared.
        setWillNotDraw(false);
    }

    public final void bindButton(final TextView button, final ActionItem item) {
        if (button == null || item == null) {
            return;
        }

        // Spread style gives buttons width 0 and weight 1 so they split the bar evenly. Otherwise
        // they wrap their text.
        boolean spread = style == STYLE_SPREAD;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                spread ? 0 : LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        if (spread) {
            lp.weight = 1;
        }
        button.setLayoutParams(lp);
        // Button lookup everywhere relies on this id. Two items with the same id would make only
        // one of their buttons findable.
        button.setId(item.getId());
        button.setBackgroundResource(DrawableIds.actionItemBackground);
        button.setText(item.getTitle());
        button.setEnabled(!item.isDisabled());
        button.setSelected(item.isSelected());

        // The normal color comes from the theme text attribute. The selected color is the accent
        // color for highlighted items, otherwise the theme's unselected color.
        ColorStateList textColors = createTextColors(
                ColorUtils.resolveColor(getContext(), ThemeAttrIds.textColor),
                item.isHighlighted() ?
                        ResourceUtils.getColor(getContext(), ColorIds.accentColor) :
                        ThemeColors.getUnselectedColor(getContext())
        );
        button.setTextColor(textColors);

        button.setVisibility(item.isHidden() ? View.GONE : View.VISIBLE);

        int padding = ColorUtils2.dpToPx(getContext(), 16);
        button.setPadding(padding, 0, padding, 0);
        button.setMinHeight(ColorUtils2.dpToPx(getContext(), 48));
        button.setGravity(Gravity.CENTER);

        // The listener field is read at click time, so a listener set after the buttons were bound
        // still receives taps.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionClickListener != null) {
                    actionClickListener.onAction(v, item);
                }
            }
        });

        ViewSkinner.applySkin(button);
    }

    //刷新某个按钮状态
    public void refreshItem(ActionItem item) {
        if (item == null) return;
        // Only title, enabled, selected and visibility are re-applied. Text colors and layout
        // params set at bind time, including the highlight choice, stay unchanged.
        updateButton((TextView) findViewById(item.getId()), item);
    }

    public final void updateButton(TextView button, ActionItem item) {
        if (button == null || item == null) {
            return;
        }

        button.setText(item.getTitle());
        button.setEnabled(!item.isDisabled());
        button.setSelected(item.isSelected());
        button.setVisibility(item.isHidden() ? View.GONE : View.VISIBLE);
    }

    public void refreshItems(ActionItem... items) {
        // Null entries are tolerated because refreshItem returns early on them.
        for (ActionItem i : items) {
            refreshItem(i);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw divider
        dividerPaint.setColor(ResourceUtils.getColor(getContext(), ColorIds.dividerColor));
        dividerPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(
                0,
                0,
                getMeasuredWidth(),
                2,
                dividerPaint
        );
    }

    public void setOnActionClickListener(OnActionClickListener l) {
        this.actionClickListener = l;
    }

    public OnActionClickListener actionClickListener;

    public int style = STYLE_ASIDE;

    public static final int STYLE_ASIDE = 0;    //按钮靠左右两边排列，中间是空白占位区域
    public static final int STYLE_SPREAD = 1;   //按钮平分宽度

    public void setStyle(int s) {
        // An unchanged style returns early without touching any layout params.
        if (s == style) return;

        final boolean spread = s == STYLE_SPREAD;
        style = s;

        LinearLayout.LayoutParams spacerLp = (LayoutParams) spacer.getLayoutParams();
        // The spacer's weight is cleared first; the loop then sets it again, since the spacer is
        // itself a Space child.
        spacerLp.weight = 0;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // Spread: the Space gets weight 0, which collapses it to its 0 width, and each button
            // gets width 0 and weight 1. Aside reverses this: the Space gets weight 1 and buttons
            // wrap content with weight 0.
            if (spread) {
                if (child instanceof Space) {
                    LinearLayout.LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    lp.weight = 0;
                } else {
                    child.getLayoutParams().width = 0;
                    LinearLayout.LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    lp.weight = 1;
                }
            } else {
                if (child instanceof Space) {
                    LinearLayout.LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    lp.weight = 1;
                } else {
                    LinearLayout.LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    lp.weight = 0;
                    child.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
                }
            }
        }
    }

    /**
     * Mutable item state. The bar reads it only in bindButton and updateButton, so changes appear
     * only after refreshItem.
     */
    public static class ActionItem {
        public final int id;
        public int order;
        public String title;
        public boolean selected;
        public boolean disabled;
        public boolean hidden;
        public boolean highlighted;

        public ActionItem(int id, String text) {
            this.id = id;
            this.title = text;
        }

        public int getId() {
            return id;
        }

        public int getOrder() {
            return order;
        }

        public String getTitle() {
            return title;
        }

        public boolean isSelected() {
            return selected;
        }

        public boolean isHighlighted() {
            return highlighted;
        }

        public boolean isDisabled() {
            return disabled;
        }

        public boolean isHidden() {
            return hidden;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
        }

        public void setDisabled(boolean disabled) {
            this.disabled = disabled;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    public static interface OnActionClickListener {

        void onAction(View view, ActionItem item);

    }

    public ActionBarView(Context context) {
        this(context, null);
    }

    public ActionBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActionBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        initViews();
    }

}
