/*
 * Tries the extended parameter first and percent-decodes its value, which follows the charset and
 * language parts. The plain parameter is then taken from inside its quotes, or up to the next
 * semicolon and trimmed.
 */
package mime;

import android.net.Uri;

import java.util.regex.Pattern;

/**
 * Reads the file name from a Content-Disposition header: filename* (RFC 5987) first, then
 * filename; null when it has none.
 */
public final class ContentDisposition {
    private static final Pattern EXTENDED = Pattern.compile("filename\\*\\s*=\\s*[^']*'[^']*'([^;]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Group 2 holds a quoted name and is null for an unquoted one, whose raw text is in group 1.
     */
    private static final Pattern PLAIN = Pattern.compile("filename\\s*=\\s*(\"([^\"]*)\"|[^;]+)", Pattern.CASE_INSENSITIVE);

    private ContentDisposition() {
    }

    public static String parseFileName(String header) {
        if (header == null) {
            return null;
        }
        var m = EXTENDED.matcher(header);
        if (m.find()) {
            // Uri.decode turns an escape such as %20 into a space.
            return Uri.decode(m.group(1).trim());
        }
        m = PLAIN.matcher(header);
        if (m.find()) {
            var name = m.group(2) != null ? m.group(2) : m.group(1).trim();
            return name.isEmpty() ? null : name;
        }
        return null;
    }
}
