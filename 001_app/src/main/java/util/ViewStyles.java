/*
 * Applies the app's shared look to views. Scroll containers get inside-overlay vertical scrollbars
 * and no over-scroll effect, icons are tinted with the normal text colour, and text views and
 * inputs take colours and pixel sizes from ThemeColors or styles from ViewSkinner. The list,
 * recycler and scroll view styles all route through styleScrollbars and styleOverScroll, so a
 * change there reaches each of them.
 */
package util;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmeno.support.utils.ColorUtils2;

import theme.ThemeColors;
import theme.ViewSkinner;

/** Shared looks of lists, scroll views, icons, labels, texts and inputs. */
public final class ViewStyles {
    private ViewStyles() {
    }

    public static void styleScrollbars(View view) {
        view.setVerticalScrollBarEnabled(true);
        view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    public static void styleOverScroll(View view) {
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public static void styleScrollView(View view) {
        styleScrollbars(view);
        styleOverScroll(view);
    }

    public static void styleList(View view) {
        styleScrollView(view);
    }

    public static void styleRecyclerView(View view) {
        styleScrollView(view);
    }

    public static void styleIcon(View view) {
        // Views that are not ImageView are left as they are, with no tint and no error.
        if (view instanceof ImageView) {
            ColorUtils2.tint(ThemeColors.getTextColorNormal(view.getContext()), (ImageView) view);
        }
    }

    public static void styleText(TextView view) {
        ViewSkinner.applyTextStyle(view);
    }

    public static void styleLabel(TextView view) {
        view.setTextColor(ThemeColors.getSecondaryTextColor(view.getContext()));
        ViewSkinner.setSingleLine(view);
    }

    public static void styleTitle(TextView view) {
        view.setTextColor(ThemeColors.titleColor(view.getContext()));
        // COMPLEX_UNIT_PX makes the value count as pixels; the one-argument setTextSize would read
        // it as sp and scale it again.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeColors.titleTextSize(view.getContext()));
    }

    public static void styleInput(EditText view) {
        ViewSkinner.applyInputStyle(view);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeColors.inputTextSize(view.getContext()));
    }

    public static void styleEditText(EditText view) {
        // The one-argument form always gives a single-line input.
        styleEditText(view, true);
    }

    /** singleLine false leaves a multi-line editor that starts at the top. */
    public static void styleEditText(EditText view, boolean singleLine) {
        styleInput(view);
        view.setSingleLine(singleLine);
        // Only a multi-line editor gets top-start gravity, so its text begins at the top corner of
        // a tall box.
        if (!singleLine) {
            view.setGravity(Gravity.TOP | Gravity.START);
        }
    }

    public static void styleEmptyView(TextView view) {
        view.setTextColor(ThemeColors.getSecondaryTextColor(view.getContext()));
        view.setGravity(Gravity.CENTER);
    }

    public static TextView createEmptyView(Context context) {
        TextView view = new TextView(context);
        styleEmptyView(view);
        // Starts GONE, so it takes no space until a caller makes it visible.
        view.setVisibility(View.GONE);
        return view;
    }

    // Settings: the shade slider takes the accent colour.
    public static void styleSeekBar(android.widget.SeekBar bar) {
        // The same accent tint goes to both the progress track and the thumb.
        int accent = theme.ThemeColors.getAccentColor(bar.getContext());
        bar.setProgressTintList(android.content.res.ColorStateList.valueOf(accent));
        bar.setThumbTintList(android.content.res.ColorStateList.valueOf(accent));
    }
}
