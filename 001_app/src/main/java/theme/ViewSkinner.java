/*
 * Applies theme colors and sizes from ThemeColors to existing views. applySkin walks a view tree
 * depth first, giving text views the primary text color and edit texts the full input style; the
 * other public methods are single-view helpers, several of them aliases.
 */
package theme;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/** Applies the theme's text colors and sizes to views. */
public final class ViewSkinner {
    private ViewSkinner() {
    }

    /** Colors the view's text, and that of every view below it. */
    public static void applySkin(View view) {
        // EditText is a TextView, so it must be tested first or it would only get the text color.
        if (view instanceof EditText) {
            applyInputStyle((EditText) view);
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(ThemeColors.getTextColorNormal(view.getContext()));
        }
        // Children are visited after their parent, each under the same rules.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applySkin(group.getChildAt(i));
            }
        }
    }

    public static void apply(View view) {
        applySkin(view);
    }

    public static void skinTree(View view) {
        applySkin(view);
    }

    public static void applyInputStyle(EditText view) {
        view.setTextColor(ThemeColors.getTextColorNormal(view.getContext()));
        view.setHintTextColor(ThemeColors.getUnselectedColor(view.getContext()));
        applyCursorStyle(view);
    }

    public static void skinEditText(EditText view) {
        applyInputStyle(view);
    }

    public static void skinInput(EditText view) {
        applyInputStyle(view);
    }

    /** Cursor and selection handles in the accent color. */
    public static void applyCursorStyle(EditText view) {
        int accent = ThemeColors.getAccentColor(view.getContext());
        // The mask keeps the accent's RGB and limits alpha to at most 0x66, giving a translucent
        // selection highlight.
        view.setHighlightColor(accent & 0x66FFFFFF);
        view.setBackgroundTintList(ColorStateList.valueOf(accent));
    }

    public static void applyTextStyle(TextView view) {
        view.setTextColor(ThemeColors.getTextColorNormal(view.getContext()));
        // ThemeColors returns pixels, so the unit is PX; the plain setTextSize would read the
        // value as sp and scale it again.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeColors.getTextSize(view.getContext()));
    }

    public static void setTextStyle(TextView view, int style) {
        view.setTextAppearance(style);
    }

    public static void setSingleLine(TextView view) {
        // Long text is kept to one line and cut with an ellipsis at its end instead of wrapping.
        view.setSingleLine(true);
        applyEllipsize(view);
    }

    public static void setTextSize(TextView view, float px) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }

    public static void applyEllipsize(TextView view) {
        view.setEllipsize(TextUtils.TruncateAt.END);
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
