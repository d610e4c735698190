package app.util;

/**
 * Uri file operations.
 */
public final class UriUtils {
    private UriUtils() {
    }

    /** Whether the text is a URI with a scheme (content:, file:...) rather than a plain path. */
    public static boolean isUri(String text) {
        return text != null && text.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*");
    }
}
