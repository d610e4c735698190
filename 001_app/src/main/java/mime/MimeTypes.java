package mime;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * MIME types by file extension, from the platform's table.
 */
public final class MimeTypes {
    private MimeTypes() {
    }

    public static String fromExtension(String extension, String fallback) {
        var type = extension == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        return type == null ? fallback : type;
    }
}
