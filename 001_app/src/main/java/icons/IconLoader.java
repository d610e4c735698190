package icons;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/** Loads a drawable tinted with a color attribute or color resource of the theme. */
public final class IconLoader {
    private IconLoader() {
    }

    /** The tint is a theme attribute or a color resource; any other id leaves the icon untinted. */
    public static Drawable load(Context context, int drawableRes, int tint) {
        Drawable drawable = context.getDrawable(drawableRes);
        if (drawable == null) {
            return null;
        }
        drawable = drawable.mutate();
        ColorStateList colors = null;
        TypedValue value = new TypedValue();
        try {
            String type = context.getResources().getResourceTypeName(tint);
            if ("attr".equals(type) && context.getTheme().resolveAttribute(tint, value, true)) {
                if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                    colors = ColorStateList.valueOf(value.data);
                } else if (value.resourceId != 0) {
                    colors = context.getColorStateList(value.resourceId);
                }
            } else if ("color".equals(type)) {
                colors = context.getColorStateList(tint);
            }
        } catch (Resources.NotFoundException ignored) {
            // Not a resource id: no tint.
        }
        if (colors != null) {
            drawable.setTintList(colors);
        }
        return drawable;
    }

    public static Drawable loadIcon(Context context, int drawableRes, int tint) {
        return load(context, drawableRes, tint);
    }
}
