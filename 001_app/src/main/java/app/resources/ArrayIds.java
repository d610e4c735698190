/*
 * Copies string array ids from the generated R class into static constants, so callers can reach
 * them without importing R.
 */
package app.resources;

/** String array resource ids. */
public final class ArrayIds {

    private ArrayIds() {
    }

    public static final int b = mark.via.R.array.b;
    public static final int d = mark.via.R.array.d;
    public static final int f = mark.via.R.array.f;
    public static final int g = mark.via.R.array.g;
    /**
     * update_intervals and updateIntervals are two separate array resources, and each constant
     * keeps its own id.
     */
    public static final int update_intervals = mark.via.R.array.update_intervals;
    public static final int updateIntervals = mark.via.R.array.updateIntervals;
}
