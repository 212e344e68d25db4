/*
 * Produces lowercase hex digests of optionally salted strings using a JDK MessageDigest, and
 * compares them with an expected hash.
 */
package com.torvetia.odm.utilities;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class HashUtil {

    private static final HashUtil instance = new HashUtil();
    public static HashUtil getInstance() { return instance; }

    //==============================================================================================

    public static String toHexString(byte[] str) {
        final StringBuffer result = new StringBuffer();
        for (final byte b : str) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes 255 and prints as "ff"
            // rather than "ffffffff".
            int i = b & 0xFF;
            final String hex = Integer.toHexString(i);
            int extraChar = 2 - hex.length();
            // Single-digit values get a leading zero, so 10 gives "0a" and each byte yields
            // exactly two characters.
            if (extraChar == 1) {
                result.append('0');
            }

            result.append(hex);
        }

        return result.toString();
    }

    public static String digest(String algorithm, String message, String salt) {
        String result = "";

        try {
            final MessageDigest digest = MessageDigest.getInstance(algorithm);

            String toDigest;
            // The salt is appended after the message; a null or empty salt hashes the message
            // alone.
            if (null != salt && !salt.isEmpty()) {
                toDigest = message + salt;
            } else {
                toDigest = message;
            }

            final byte[] digestBytes = toDigest.getBytes(Charset.defaultCharset());
            digest.update(digestBytes);
            final byte[] hash = digest.digest();

            if (hash.length > 0) {
                result = toHexString(hash);
            }
        } catch (Exception e) { }

        return result;
    }

    public boolean isHashMatch(String message, String salt, String hash) {
        // The comparison is case-sensitive, so the expected hash must be lowercase hex; a failed
        // digest returns an empty result.
        return digest("SHA-256", message, salt).equals(hash);
    }
}
