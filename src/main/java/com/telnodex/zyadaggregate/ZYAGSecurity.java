package com.telnodex.zyadaggregate;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the aggregator's config as it travels from the server and rests on the device:
 * AES-GCM under the aggregator's key, the 12-byte nonce ahead of the cipher text.
 */
public class ZYAGSecurity {
    private static final byte[] KEY = "ZYAdAggregateKey".getBytes(StandardCharsets.UTF_8);
    private static final int NONCE_LENGTH = 12;

    public static byte[] encryptData(byte[] data) {
        try {
            byte[] nonce = new byte[NONCE_LENGTH];
            // A fresh random nonce on every call; GCM must never reuse a nonce under the same key.
            new SecureRandom().nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, nonce));
            byte[] sealed = cipher.doFinal(data);
            // Layout is nonce, then cipher text with GCM's 16-byte tag: 100 bytes of data give 12
            // + 100 + 16 = 128 bytes.
            byte[] out = Arrays.copyOf(nonce, NONCE_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, out, NONCE_LENGTH, sealed.length);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null for data that was not encrypted with this key or was changed.
     */
    public static byte[] decryptData(byte[] data) {
        // Input of 12 bytes or fewer holds no cipher text, so it is rejected before the cipher
        // runs.
        if(data == null || data.length <= NONCE_LENGTH) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, data, 0, NONCE_LENGTH));
            return cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
        } catch (Exception e) {
            return null;
        }
    }
}
