/*
 * Pairs an icon resource id with an optional drawable for it.
 */
package mark.via.download;

import android.graphics.drawable.Drawable;

@SuppressWarnings({"WeakerAccess", "unused", "UnusedReturnValue"})
public class ItemIcon {

    public final int iconId;
    // Null when built with the single-argument constructor; hasIconDrawable reports whether one
    // was supplied.
    public Drawable iconDrawable;

    public ItemIcon(int iconId) {
        this.iconId = iconId;
    }

    public ItemIcon(int iconId, Drawable iconDrawable) {
        this.iconId = iconId;
        this.iconDrawable = iconDrawable;
    }

    public int getIconId() {
        return iconId;
    }

    public Drawable getIconDrawable() {
        return iconDrawable;
    }

    public boolean hasIconDrawable() {
        return iconDrawable != null;
    }

}
