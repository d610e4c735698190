/*
 * Copies colour ids from the generated R class into constants; each value is a resource id to
 * resolve through resources, not a colour value.
 */
package app.resources;

/** Colour resource ids. */
public final class ColorIds {

    private ColorIds() {
    }

    public static final int accentColor = mark.via.R.color.accentColor;
    public static final int dim_background = mark.via.R.color.dim_background;
    public static final int divider = mark.via.R.color.divider;
    public static final int dividerColor = mark.via.R.color.dividerColor;
    public static final int progress_track = mark.via.R.color.progress_track;
}
