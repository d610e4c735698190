/*
 * Converts dp to pixels, reads screen and status-bar sizes from the context's resources, and hands
 * out fresh view ids from View.generateViewId. It also applies small changes to given views:
 * drawables, tints, activation, password masking and a horizontal shake. markError combines a
 * background tint with shake, and getWindow reaches the window through ResourceUtils.getActivity.
 * contrastColor picks black or white from a weighted brightness of the colour.
 */
package com.valmeno.support.utils;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/** Screen sizes, dp conversion, view ids and small view changes. */
public final class ColorUtils2 {
    /** Id of the layout that wraps a page for swipe-back. */
    public static final int swipeBackLayoutId = View.generateViewId();

    private ColorUtils2() {
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel; e.g. 6 dp at density 2.0 gives 12 px, and 1.3 dp at density
        // 1.5 gives 1.95, which rounds to 2.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        // In pixels, as reported by the display metrics of the context's resources.
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    public static int screenWidth(Context context) {
        return getScreenWidth(context);
    }

    public static int screenHeight(Context context) {
        return getScreenHeight(context);
    }

    public static int getStatusBarHeight(Context context) {
        // The dimension is looked up by name in the platform package; getIdentifier returns 0 when
        // no such resource exists, and that case gives 0 instead of a lookup that would throw.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }

    public static int generateViewId() {
        // Each call returns a new id that won't clash with ids generated for R at build time.
        return View.generateViewId();
    }

    public static int generateId() {
        return View.generateViewId();
    }

    public static int defaultIcon() {
        return View.generateViewId();
    }

    /** The window of the activity behind the context, or null. */
    public static Window getWindow(Context context) {
        Activity activity = ResourceUtils.getActivity(context);
        // Null when the context wraps no activity, as with an application context.
        return activity == null ? null : activity.getWindow();
    }

    public static void setStartDrawable(TextView view, Drawable drawable) {
        // The relative variant puts the drawable at the start, which is the right side in RTL
        // layouts; intrinsic bounds size it at its own width and height.
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
    }

    public static void setDrawable(ImageView view, Drawable drawable) {
        view.setImageDrawable(drawable);
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void tint(int color, ImageView view) {
        view.setImageTintList(ColorStateList.valueOf(color));
    }

    public static void tintImages(int color, ImageView... views) {
        // Null entries are skipped, so callers can pass views that may be absent from the current
        // layout.
        for (ImageView view : views) {
            if (view != null) {
                tint(color, view);
            }
        }
    }

    public static void applyButtonTint(CompoundButton button, int color) {
        button.setButtonTintList(ColorStateList.valueOf(color));
    }

    /** Tints the field red and shakes it. */
    public static void markError(EditText view) {
        // Tinting only the background leaves the text colour alone.
        view.setBackgroundTintList(ColorStateList.valueOf(0xFFE53935));
        shake(view);
    }

    public static void shake(View view) {
        // d is the offset in pixels; the animation moves 0, d, -d, d, -d and back to 0 over 300
        // ms, ending where it started. At density 3.0, d is 18 px.
        float d = dpToPx(view.getContext(), 6);
        ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, d, -d, d, -d, 0).setDuration(300).start();
    }

    public static void setActive(View view, boolean active) {
        view.setActivated(active);
    }

    public static void configurePassword(EditText view) {
        view.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /** Black or white, whichever reads better on the color. */
    public static int contrastColor(int color) {
        // The weighted channel sum is scaled to 0..1 and alpha is ignored; e.g. yellow (255, 255,
        // 0) gives 0.886 and so black, while pure blue gives 0.114 and so white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
