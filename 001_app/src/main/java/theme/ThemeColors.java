/*
 * Derives the app's text sizes, colors and simple drawables from the theme of the given context,
 * so each call reflects the theme active for that context. Sizes are converted from scaled pixels
 * to pixels, colors are theme attributes resolved through ColorUtils, and several methods mix the
 * accent color with alpha masks to build tinted backgrounds and gradient ends.
 */
package theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.valmeno.support.utils.ColorUtils;

/** Text sizes, colors, backgrounds and animation timing taken from the platform theme. */
public final class ThemeColors {
    private ThemeColors() {
    }

    /**
     * Scaled pixels follow the user's font scale as well as density: 15 sp is 30 px at density 2
     * with font scale 1, and more when the font is enlarged.
     */
    private static float sp(Context context, float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, context.getResources().getDisplayMetrics());
    }

    // Text sizes in pixels

    public static float getTextSize(Context context) {
        return sp(context, 15);
    }

    public static float getSmallTextSize(Context context) {
        return sp(context, 13);
    }

    public static float getLargeTextSize(Context context) {
        return sp(context, 17);
    }

    public static float inputTextSize(Context context) {
        return sp(context, 15);
    }

    public static float titleTextSize(Context context) {
        return sp(context, 18);
    }

    // Colors

    public static int getTextColorNormal(Context context) {
        return ColorUtils.resolveColor(context, android.R.attr.textColorPrimary);
    }

    public static int getSecondaryTextColor(Context context) {
        return ColorUtils.resolveColor(context, android.R.attr.textColorSecondary);
    }

    public static int getBackgroundColor(Context context) {
        return ColorUtils.resolveColor(context, android.R.attr.colorBackground);
    }

    public static int getAccentColor(Context context) {
        return ColorUtils.resolveColor(context, android.R.attr.colorAccent);
    }

    public static int getTint(Context context) {
        return getAccentColor(context);
    }

    public static int getUnselectedColor(Context context) {
        return ColorUtils.resolveColor(context, android.R.attr.textColorHint);
    }

    public static int linkColor(Context context) {
        return ColorUtils.resolveColor(context, android.R.attr.textColorLink);
    }

    public static int titleColor(Context context) {
        return getTextColorNormal(context);
    }

    /** The given color, and the accent color when checked or selected. */
    public static ColorStateList getTextColorStateList(Context context, int normal) {
        int accent = getAccentColor(context);
        // State sets are tried in order and the empty set matches anything, so it must stay last;
        // a view both checked and selected takes the first entry.
        return new ColorStateList(new int[][]{{android.R.attr.state_checked}, {android.R.attr.state_selected}, {}},
                new int[]{accent, accent, normal});
    }

    // Drawables

    public static Drawable getProgressDrawable(Context context) {
        ClipDrawable progress = new ClipDrawable(new ColorDrawable(getAccentColor(context)), Gravity.START,
                ClipDrawable.HORIZONTAL);
        // The ids let a ProgressBar find its layers: a transparent background and the accent fill,
        // which ClipDrawable reveals from the start edge in proportion to its level.
        LayerDrawable layers = new LayerDrawable(new Drawable[]{new ColorDrawable(0), progress});
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        return layers;
    }

    public static Drawable inputBackground(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                context.getResources().getDisplayMetrics()));
        // The mask keeps the RGB and cuts alpha to at most 0x33: an opaque hint color 0xFF888888
        // becomes 0x33888888, about a fifth opaque.
        drawable.setColor(getUnselectedColor(context) & 0x33FFFFFF);
        return drawable;
    }

    public static Drawable selectableBackground(Context context) {
        return ColorUtils.resolveDrawable(context, android.R.attr.selectableItemBackground);
    }

    // Chips

    public static Drawable chipBackground(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics()));
        // withAlpha sets every color's alpha to 0x40, replacing the 0x33 from the mask, and the
        // fill turns to the accent while checked or selected.
        drawable.setColor(getTextColorStateList(context, getUnselectedColor(context) & 0x33FFFFFF)
                .withAlpha(0x40));
        return drawable;
    }

    public static int chipTextStyle(Context context) {
        return android.R.style.TextAppearance_Small;
    }

    public static ColorStateList chipTextColors(Context context, int normal) {
        return getTextColorStateList(context, normal);
    }

    // Gradient

    public static int getStartColor(Context context) {
        return getAccentColor(context);
    }

    public static int getEndColor(Context context) {
        // Clearing the alpha byte gives the accent's own hue fully transparent, so a gradient from
        // start to end fades out without shifting color.
        return getAccentColor(context) & 0x00FFFFFF;
    }

    public static Interpolator defaultInterpolator() {
        return new DecelerateInterpolator();
    }
}
