package app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * File names for cached script resources: the same URL always gives the same name.
 */
public final class ResourceNames {
    private ResourceNames() {
    }

    public static String toFileName(String url) {
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
