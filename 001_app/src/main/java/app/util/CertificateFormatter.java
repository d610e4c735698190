package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;

import unnamed.SiteSettings;

/**
 * App-wide helpers: openUrl opens a link in this browser; the fullscreen player's per-host
 * permissions come from SiteSettings; formatTime shows a moment.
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

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(context.getPackageName());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The date and time of a moment in the device's format. */
    public static String formatTime(Context context, long time) {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }
}
