/*
 * Computes SHA-1 digests of byte arrays or UTF-8 strings and renders them as uppercase
 * hexadecimal. Both sha1 overloads end in toHex.
 */
package com.alrotra.in.g;

import android.text.TextUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class DigestUtils {
    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    private static String ALGORITHM = "SHA-1";

    /**
     * Null or empty input yields an empty string. A failure inside the digest is swallowed and
     * yields null. A 20-byte digest becomes 40 characters.
     */
    public static final String sha1(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        String result = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(ALGORITHM);
            digest.update(bytes);
            result = toHex(digest.digest());
        } catch (Exception e) {
        }
        return result;
    }

    public static String toHex(byte[] data) {
        StringBuilder hexStr = new StringBuilder(data.length * 2);
        int length = data.length;
        for (int i = 0; i < length; i++) {
            // Masking before the shift avoids sign extension. For byte -93, (-93 & 240) >>> 4 = 10
            // picks 'A' and -93 & 15 = 3 picks '3', giving "A3".
            hexStr.append(HEX_DIGITS[(data[i] & 240) >>> 4]).append(HEX_DIGITS[data[i] & 15]);
        }
        return hexStr.toString();
    }

    public static final String sha1(String s) {
        return TextUtils.isEmpty(s) ? "" : sha1(s.getBytes(Charset.forName("UTF-8")));
    }
}
