package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;

import unnamed.SiteSettings;

/**
 * App-wide helpers: openUrl opens a link in this browser; the fullscreen player's per-host
 * permissions come from SiteSettings.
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

    // A byte count in the user's units, and opening a link in this browser.
    public static String formatBytes(Context context, long bytes) {
        return Formatter.formatFileSize(context, bytes);
    }

    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, mark.via.Shell.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
