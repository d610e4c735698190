package builder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Sets up a view and its layout params in one chain. Sizes taking a unit use TypedValue units
 * (1 = dp). Rule and border sides are flags: 16 top, 32 below, 64 above, 128 bottom.
 */
public class ViewBuilder<V extends View, LP extends ViewGroup.LayoutParams> {

    public interface ViewBinder<T> {
        void bind(T view);
    }

    private final V view;
    private ViewGroup.LayoutParams params;
    private int borderSides;
    private int borderColorRes;

    public ViewBuilder(V view, LP params) {
        this.view = view;
        this.params = params;
    }

    private Context context() {
        return view.getContext();
    }

    private int size(int unit, float value) {
        return Math.round(TypedValue.applyDimension(unit, value, context().getResources().getDisplayMetrics()));
    }

    private ViewGroup.MarginLayoutParams margins() {
        if (!(params instanceof ViewGroup.MarginLayoutParams)) {
            params = new ViewGroup.MarginLayoutParams(params);
        }
        return (ViewGroup.MarginLayoutParams) params;
    }

    // Core

    public ViewBuilder<V, LP> id(int id) {
        view.setId(id);
        return this;
    }

    public ViewBuilder<V, LP> apply(ViewBinder<? super V> binder) {
        binder.bind(view);
        return this;
    }

    public V build() {
        if (borderSides != 0) {
            int line = Math.max(1, size(TypedValue.COMPLEX_UNIT_DIP, 0.5f));
            Drawable base = view.getBackground() != null ? view.getBackground() : new ColorDrawable(0);
            LayerDrawable layers = new LayerDrawable(new Drawable[]{base,
                    new ColorDrawable(context().getColor(borderColorRes)),
                    new ColorDrawable(context().getColor(borderColorRes))});
            layers.setLayerGravity(1, Gravity.TOP | Gravity.FILL_HORIZONTAL);
            layers.setLayerHeight(1, (borderSides & 16) != 0 ? line : 0);
            layers.setLayerGravity(2, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
            layers.setLayerHeight(2, (borderSides & 128) != 0 ? line : 0);
            view.setBackground(layers);
        }
        view.setLayoutParams(params);
        return view;
    }

    // Padding

    public ViewBuilder<V, LP> padding(int px) {
        view.setPaddingRelative(px, px, px, px);
        return this;
    }

    public ViewBuilder<V, LP> setPadding(int px) {
        return padding(px);
    }

    public ViewBuilder<V, LP> paddingPx(int px) {
        return padding(px);
    }

    public ViewBuilder<V, LP> scaledPadding(int unit, float value) {
        return padding(size(unit, value));
    }

    public ViewBuilder<V, LP> paddingTop(int px) {
        view.setPaddingRelative(view.getPaddingStart(), px, view.getPaddingEnd(), view.getPaddingBottom());
        return this;
    }

    public ViewBuilder<V, LP> paddingBottom(int px) {
        view.setPaddingRelative(view.getPaddingStart(), view.getPaddingTop(), view.getPaddingEnd(), px);
        return this;
    }

    public ViewBuilder<V, LP> paddingBottom(int unit, float value) {
        return paddingBottom(size(unit, value));
    }

    public ViewBuilder<V, LP> paddingStart(int px) {
        view.setPaddingRelative(px, view.getPaddingTop(), view.getPaddingEnd(), view.getPaddingBottom());
        return this;
    }

    public ViewBuilder<V, LP> paddingHorizontal(int px) {
        view.setPaddingRelative(px, view.getPaddingTop(), px, view.getPaddingBottom());
        return this;
    }

    public ViewBuilder<V, LP> paddingHorizontal(int unit, float value) {
        return paddingHorizontal(size(unit, value));
    }

    public ViewBuilder<V, LP> paddingVertical(int px) {
        view.setPaddingRelative(view.getPaddingStart(), px, view.getPaddingEnd(), px);
        return this;
    }

    public ViewBuilder<V, LP> paddingVertical(int unit, float value) {
        return paddingVertical(size(unit, value));
    }

    public ViewBuilder<V, LP> setPaddings(int unit, float start, float top, float end, float bottom) {
        view.setPaddingRelative(size(unit, start), size(unit, top), size(unit, end), size(unit, bottom));
        return this;
    }

    // Margins

    public ViewBuilder<V, LP> marginTop(int px) {
        margins().topMargin = px;
        return this;
    }

    public ViewBuilder<V, LP> marginBottom(int px) {
        margins().bottomMargin = px;
        return this;
    }

    public ViewBuilder<V, LP> marginStart(int px) {
        margins().setMarginStart(px);
        return this;
    }

    public ViewBuilder<V, LP> marginEnd(int px) {
        margins().setMarginEnd(px);
        return this;
    }

    public ViewBuilder<V, LP> marginHorizontal(int px) {
        return marginStart(px).marginEnd(px);
    }

    public ViewBuilder<V, LP> margin(int unit, float value) {
        int px = size(unit, value);
        margins().topMargin = px;
        margins().bottomMargin = px;
        return marginHorizontal(px);
    }

    public ViewBuilder<V, LP> scaledMarginStart(int unit, float value) {
        return marginStart(size(unit, value));
    }

    public ViewBuilder<V, LP> scaledMarginEnd(int unit, float value) {
        return marginEnd(size(unit, value));
    }

    public ViewBuilder<V, LP> setMargins(int unit, float start, float top, float end, float bottom) {
        marginStart(size(unit, start)).marginEnd(size(unit, end));
        margins().topMargin = size(unit, top);
        margins().bottomMargin = size(unit, bottom);
        return this;
    }

    // Size and layout

    public ViewBuilder<V, LP> widthPx(int px) {
        params.width = px;
        return this;
    }

    public ViewBuilder<V, LP> heightPx(int px) {
        params.height = px;
        return this;
    }

    public ViewBuilder<V, LP> scaledWidth(int unit, float value) {
        return widthPx(size(unit, value));
    }

    public ViewBuilder<V, LP> scaledHeight(int unit, float value) {
        return heightPx(size(unit, value));
    }

    public ViewBuilder<V, LP> height(int unit, float value) {
        return scaledHeight(unit, value);
    }

    public ViewBuilder<V, LP> weight(float weight) {
        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).weight = weight;
        }
        return this;
    }

    public ViewBuilder<V, LP> gravity(int gravity) {
        if (view instanceof TextView) {
            ((TextView) view).setGravity(gravity);
        } else if (view instanceof LinearLayout) {
            ((LinearLayout) view).setGravity(gravity);
        }
        return this;
    }

    public ViewBuilder<V, LP> layoutGravity(int gravity) {
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = gravity;
        } else if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).gravity = gravity;
        }
        return this;
    }

    // Background

    /** A drawable or color resource id; any other value is taken as a color. */
    public ViewBuilder<V, LP> background(int value) {
        String type = null;
        if (value != 0) {
            try {
                type = context().getResources().getResourceTypeName(value);
            } catch (Resources.NotFoundException e) {
                type = null;
            }
        }
        if ("drawable".equals(type) || "color".equals(type) || "mipmap".equals(type)) {
            view.setBackground(context().getDrawable(value));
        } else {
            view.setBackgroundColor(value);
        }
        return this;
    }

    public ViewBuilder<V, LP> background(Drawable drawable) {
        view.setBackground(drawable);
        return this;
    }

    public ViewBuilder<V, LP> backgroundColor(int color) {
        view.setBackgroundColor(color);
        return this;
    }

    public ViewBuilder<V, LP> backgroundDrawable(Drawable drawable) {
        return background(drawable);
    }

    // View attributes

    public ViewBuilder<V, LP> contentDescription(int res) {
        view.setContentDescription(context().getString(res));
        return this;
    }

    public ViewBuilder<V, LP> imageResource(int res) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(res);
        }
        return this;
    }

    public ViewBuilder<V, LP> fitsSystemWindows(boolean value) {
        view.setFitsSystemWindows(value);
        return this;
    }

    // RelativeLayout

    public ViewBuilder<V, LP> rule(int flags, int anchor) {
        if (params instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) params;
            if ((flags & 16) != 0) lp.addRule(RelativeLayout.ALIGN_TOP, anchor);
            if ((flags & 32) != 0) lp.addRule(RelativeLayout.BELOW, anchor);
            if ((flags & 64) != 0) lp.addRule(RelativeLayout.ABOVE, anchor);
            if ((flags & 128) != 0) lp.addRule(RelativeLayout.ALIGN_BOTTOM, anchor);
        }
        return this;
    }

    public ViewBuilder<V, LP> parentRule(int flags) {
        if (params instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) params;
            if ((flags & 16) != 0) lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            if ((flags & 128) != 0) lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        return this;
    }

    // Extras

    /** Space between the children of a LinearLayout. */
    public ViewBuilder<V, LP> spacing(int unit, float value) {
        if (view instanceof LinearLayout) {
            GradientDrawable divider = new GradientDrawable();
            int px = size(unit, value);
            divider.setSize(px, px);
            LinearLayout layout = (LinearLayout) view;
            layout.setDividerDrawable(divider);
            layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        }
        return this;
    }

    public ViewBuilder<V, LP> flags(int unit, float value) {
        return spacing(unit, value);
    }

    /** A thin line of the color resource on the given sides, drawn over the background at build. */
    public ViewBuilder<V, LP> border(int sides, int colorRes) {
        borderSides = sides;
        borderColorRes = colorRes;
        return this;
    }

    public ViewBuilder<V, LP> shadow(boolean value) {
        view.setElevation(value ? size(TypedValue.COMPLEX_UNIT_DIP, 4) : 0);
        return this;
    }
}
