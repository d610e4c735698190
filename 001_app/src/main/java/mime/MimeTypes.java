/*
 * Thin lookups over the platform MimeTypeMap: fromExtension lowercases the extension and returns
 * the fallback for a null or unknown one, and toExtension passes null through.
 */
package mime;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * MIME types from file extensions and back.
 */
public final class MimeTypes {
    private MimeTypes() {
    }

    public static String fromExtension(String extension, String fallback) {
        String type = extension == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        return type == null ? fallback : type;
    }

    public static String toExtension(String mimeType) {
        return mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }
}
