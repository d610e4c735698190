/*
 * Exposes an integer resource id as a plain constant.
 */
package app;

/** Integer resource ids. */
public final class IntegerIds {

    private IntegerIds() {
    }

    public static final int animation_duration = mark.via.R.integer.animation_duration;
}
