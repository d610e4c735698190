package unnamed;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import logging.Logger;

/** A 256-bit key from a password and a salt text (PBKDF2 with HMAC-SHA256). */
public final class KeyDerivation {
    private KeyDerivation() {
    }

    /** Null when the password or salt is missing, or the platform lacks PBKDF2. */
    public static byte[] deriveKey(String password, String salt) {
        if (password == null || password.isEmpty() || salt == null || salt.isEmpty()) return null;
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }
}
