package app.util;

import unnamed.AppInfo;

/**
 * Facts about this build: the edition (this build is the global one) and its channel kind.
 */
public final class BuildInfo {
    private BuildInfo() {
    }

    public static boolean isDomestic() {
        return false;
    }

    public static boolean isGlobalEdition() {
        return !isDomestic();
    }

    /**
     * Appended to the ids this build makes; this build adds nothing.
     */
    public static String getSuffix() {
        return "";
    }

    public static boolean isDebugVersion() {
        return AppInfo.isDebuggable();
    }

    public static boolean isBetaVersion() {
        return false;
    }

    public static boolean isPreviewVersion() {
        return false;
    }

    /** Features kept for the global edition. */
    public static boolean isFeatureEnabled() {
        return isGlobalEdition();
    }
}
