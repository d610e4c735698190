/*
 * Copies dimension ids from the generated R class into static constants for code that sizes and
 * spaces views.
 */
package app.resources;

/** Dimension resource ids. */
public final class DimenIds {

    private DimenIds() {
    }

    /**
     * Each value is only an id; the size comes from resolving it, for example with
     * getDimensionPixelSize, which converts the dimension to pixels for the current screen
     * density.
     */
    public static final int actionSpacerWidth = mark.via.R.dimen.actionSpacerWidth;
    public static final int filterTextSize = mark.via.R.dimen.filterTextSize;
    public static final int icon_height = mark.via.R.dimen.icon_height;
    public static final int icon_padding = mark.via.R.dimen.icon_padding;
    public static final int icon_width = mark.via.R.dimen.icon_width;
    public static final int popupPadding = mark.via.R.dimen.popupPadding;
    public static final int search_margin = mark.via.R.dimen.search_margin;
    public static final int search_padding = mark.via.R.dimen.search_padding;
    public static final int shade_preview_radius = mark.via.R.dimen.shade_preview_radius;
    public static final int toolbar_icon_padding = mark.via.R.dimen.toolbar_icon_padding;
    public static final int toolbar_icon_width = mark.via.R.dimen.toolbar_icon_width;
}
