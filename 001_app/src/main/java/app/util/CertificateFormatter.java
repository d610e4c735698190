package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;

/**
 * Text for the screens (a byte count in the user's units) and opening a link.
 */
public final class CertificateFormatter {
    private CertificateFormatter() {
    }

    public static String formatBytes(Context context, long bytes) {
        return Formatter.formatFileSize(context, bytes);
    }

    /**
     * Opens the link in this browser.
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, mark.via.Shell.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
