package app.util;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Text for the screens: a byte count in the user's units.
 */
public final class CertificateFormatter {
    private CertificateFormatter() {
    }

    public static String formatBytes(Context context, long bytes) {
        return Formatter.formatFileSize(context, bytes);
    }
}
