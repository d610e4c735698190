package ba;

import java.util.Locale;

/** Host names as the never-save list keeps them. */
public final class Setting {
    private Setting() {
    }

    /**
     * Lower case, without a path or a trailing dot.
     */
    public static String normalize(String host) {
        String value = host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
        int slash = value.indexOf('/');
        if (slash >= 0) {
            value = value.substring(0, slash);
        }
        return value.endsWith(".") ? value.substring(0, value.length() - 1) : value;
    }
}
