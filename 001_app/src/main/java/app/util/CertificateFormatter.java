package app.util;

import unnamed.SiteSettings;

/**
 * App helpers. The fullscreen player's per-host permissions come from SiteSettings.
 */
public final class CertificateFormatter {
    private CertificateFormatter() {
    }

    public static boolean allowsGestures(String host) {
        return SiteSettings.getInstance().allows(host, SiteSettings.NO_GESTURES);
    }

    public static boolean allowsToolbar(String host) {
        return SiteSettings.getInstance().allows(host, SiteSettings.NO_TOOLBAR);
    }

    public static boolean allowsSpeedAdjust(String host) {
        return SiteSettings.getInstance().allows(host, SiteSettings.NO_SPEED);
    }

    public static boolean allowsProgressGesture(String host) {
        return SiteSettings.getInstance().allows(host, SiteSettings.NO_PROGRESS_GESTURE);
    }
}
