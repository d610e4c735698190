/*
 * Copies theme attribute ids from the generated R class; each must be resolved against the current
 * theme, for example with Theme.resolveAttribute, to get the colour or resource it points to.
 */
package app.resources;

/** Theme attribute ids; their values are set in Theme.Day and Theme.Night. */
public final class ThemeAttrIds {

    private ThemeAttrIds() {
    }

    public static final int bar_background = mark.via.R.attr.bar_background;
    /**
     * DIVIDER_COLOR and dividerColor are two separate attributes, as are hint_color and hintColor,
     * text_color and textColor, and the icon colour and tint variants. Resolving one tells nothing
     * about the other, and a theme that defines only one leaves the other unresolved.
     */
    public static final int DIVIDER_COLOR = mark.via.R.attr.DIVIDER_COLOR;
    public static final int dividerColor = mark.via.R.attr.dividerColor;
    public static final int headerBackground = mark.via.R.attr.headerBackground;
    public static final int hint_color = mark.via.R.attr.hint_color;
    public static final int hintColor = mark.via.R.attr.hintColor;
    public static final int ICON_COLOR = mark.via.R.attr.ICON_COLOR;
    public static final int ICON_TINT = mark.via.R.attr.ICON_TINT;
    public static final int icon_tint = mark.via.R.attr.icon_tint;
    public static final int iconColor = mark.via.R.attr.iconColor;
    public static final int iconTint = mark.via.R.attr.iconTint;
    public static final int inputBackground = mark.via.R.attr.inputBackground;
    public static final int panel_background = mark.via.R.attr.panel_background;
    public static final int secondaryTextColor = mark.via.R.attr.secondaryTextColor;
    public static final int text_color = mark.via.R.attr.text_color;
    public static final int textColor = mark.via.R.attr.textColor;
    public static final int textColorHint = mark.via.R.attr.textColorHint;
    public static final int textColorPrimary = mark.via.R.attr.textColorPrimary;
    public static final int textColorSecondary = mark.via.R.attr.textColorSecondary;
}
