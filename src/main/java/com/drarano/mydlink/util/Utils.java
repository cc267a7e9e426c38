/*
 * Static helpers that build lowercase hex strings: an MD5 digest of text, and random digits.
 */
package com.drarano.mydlink.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class Utils {

    /**
     * One shared SecureRandom serves every call. It is thread-safe, so concurrent callers need no
     * lock.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Lower-case hex MD5 of the string, as HTTP digest authentication uses it. */
    public static String getDigest(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] data = md.digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder();
            for (byte b : data) {
                // %02x keeps the leading zero, so the 16-byte MD5 always gives 32 characters, and
                // byte -1 gives "ff".
                output.append(String.format("%02x", b));
            }
            return output.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** length random lower-case hex digits. */
    public static String getRandomHexString(int length) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // nextInt(16) yields one digit from 0 to 15. A length of zero or less returns "".
            output.append(Integer.toHexString(RANDOM.nextInt(16)));
        }
        return output.toString();
    }
}
