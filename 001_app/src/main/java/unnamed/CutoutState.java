package unnamed;

/**
 * Whether the screen has a display cutout, as the last activity found it.
 */
public final class CutoutState {
    private static volatile boolean hasCutout;

    private CutoutState() {
    }

    public static boolean hasCutout() {
        return hasCutout;
    }

    public static void setHasCutout(boolean value) {
        hasCutout = value;
    }
}
