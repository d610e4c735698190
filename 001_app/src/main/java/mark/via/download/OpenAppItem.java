/*
 * Holds one entry of the open-with list: a label, an icon, a type number and the Intent to launch.
 * The key is computed once in the constructor from the label, the type and the intent's component.
 */
package mark.via.download;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class OpenAppItem {
    public final CharSequence label;
    public final Drawable icon;
    public final int typeId;
    public final Intent intent;
    public final long key;

    /**
     * Uses type 1 when the caller gives no type.
     */
    public OpenAppItem(CharSequence label, Drawable icon, Intent intent) {
        this(label, icon, 1, intent);
    }

    public OpenAppItem(CharSequence label, Drawable icon, int typeId, Intent intent) {
        this.label = label;
        this.icon = icon;
        this.typeId = typeId;
        this.intent = intent;
        key = computeKey(label, typeId, intent);
    }

    /**
     * The fields are combined in the String.hashCode style, and a null label or component adds 0.
     * With a null label, type 1 and no component, this gives 0*31+1=1, then 31*1+0=31. The int is
     * widened to long, so different items can share a key.
     */
    public static long computeKey(CharSequence label, int typeId, Intent intent) {
        int hash = label == null ? 0 : label.hashCode();
        hash = 31 * hash + typeId;
        hash = 31 * hash + (intent != null && intent.getComponent() != null
                ? intent.getComponent().flattenToShortString().hashCode() : 0);
        return hash;
    }

    public Drawable getIcon() {
        return icon;
    }

    public Intent getIntent() {
        return intent;
    }

    public long getKey() {
        return key;
    }

    public CharSequence getLabel() {
        return label;
    }

    public int getTypeId() {
        return typeId;
    }
}
