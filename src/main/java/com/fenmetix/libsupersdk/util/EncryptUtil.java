/*
 * Builds a request signature: an MD5 hex digest over the sorted parameters followed by a secret
 * key.
 */
package com.fenmetix.libsupersdk.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class EncryptUtil {
    /**
     * MD5, in lower-case hex, of the entries sorted by key as k=v joined by '&', followed by the
     * key.
     */
    public static String generateSign(Map<String, String> params, String key) {
        StringBuilder sb = new StringBuilder();
        // Copying into a TreeMap sorts the entries by key, so the caller's map order never changes
        // the signature. For example, {b=2, a=1} with key "k" digests "a=1&b=2k".
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        // The key is appended straight after the last value, with no '&' before it.
        sb.append(key);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x gives two hex digits for every byte, including a leading zero, so 0x0a
                // becomes "0a". The digest is always 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected at run time.
            throw new IllegalStateException(e);
        }
    }
}
