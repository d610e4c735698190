/*
 * Seals and opens whole files with AES-GCM. The output layout is the nonce followed by the
 * ciphertext with its tag. Both directions read the whole input into memory. Both return false
 * instead of throwing, after logging.
 */
package app.util;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import logging.Logger;

/** AES-GCM over whole files: a random 12-byte nonce, then the sealed data. */
public final class CipherFiles {
    private CipherFiles() {
    }

    public static boolean encrypt(byte[] key, File in, File out) {
        try {
            // A fresh random nonce per file keeps a key from ever sealing two files under the same
            // nonce.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(Files.readAllBytes(in.toPath()));
            // The nonce is prepended so decrypt can find it. For a 100-byte input, 12 + 100 + 16
            // tag bytes give 128 bytes.
            byte[] data = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, data, iv.length, sealed.length);
            Files.write(out.toPath(), data);
            return true;
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
    }

    /** False when the key is wrong or the data was changed. */
    public static boolean decrypt(byte[] key, File in, File out) {
        try {
            byte[] data = Files.readAllBytes(in.toPath());
            // An input shorter than 12 bytes makes the length negative and throws, so the method
            // returns false.
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, 12))
                    .doFinal(data, 12, data.length - 12);
            Files.write(out.toPath(), plain);
            return true;
        } catch (Exception e) {
            Logger.warn(e);
            return false;
        }
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // With a 128-bit tag, doFinal fails on any changed byte. The key must be 16, 24 or 32
        // bytes, or init throws.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
