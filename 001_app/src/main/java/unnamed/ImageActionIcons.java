/*
 * Drawable resource ids for the icons shown with image action messages: loading, error, copied and
 * saved.
 */
package unnamed;

/** Drawable ids of the image action messages. */
public final class ImageActionIcons {

    private ImageActionIcons() {
    }

    public static final int loading = mark.via.R.drawable.xg2_d0;
    public static final int error = mark.via.R.drawable.xg2_f2;
    public static final int copied = mark.via.R.drawable.xg2_j;
    public static final int saved = mark.via.R.drawable.xg2_x1;
}
