/*
 * Copies style ids from the generated R class into constants; a style is applied by passing its id
 * wherever a theme or style id is accepted.
 */
package app.resources;

/** Style and theme resource ids. */
public final class StyleIds {

    private StyleIds() {
    }

    public static final int popupDialog = mark.via.R.style.popupDialog;
    public static final int popupItemText = mark.via.R.style.popupItemText;
    public static final int seekbar_static = mark.via.R.style.seekbar_static;
}
