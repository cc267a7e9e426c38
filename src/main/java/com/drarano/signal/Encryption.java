package com.drarano.signal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Encoding of the messages exchanged with the signalling server: a random 4-byte salt, then the
 * UTF-8 text XORed with the MD5 chain of the salt (MD5(salt | block number) per 16 bytes), the
 * whole in URL-safe Base64 without padding, so it can be sent as a query value as it is.
 */
public class Encryption {

    private static final int SALT_SIZE = 4;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The message's encoded form. */
    public String encodeMessage(String message) {
        byte[] plain = message.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[SALT_SIZE + plain.length];
        byte[] salt = new byte[SALT_SIZE];
        RANDOM.nextBytes(salt);
        System.arraycopy(salt, 0, out, 0, SALT_SIZE);
        System.arraycopy(plain, 0, out, SALT_SIZE, plain.length);
        xor(out);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(out);
    }

    /** The plain text of an encoded server reply, or null when it cannot be decoded. */
    public String decodeMessage(String message) {
        if (message == null) {
            return null;
        }
        try {
            byte[] data = java.util.Base64.getUrlDecoder().decode(message.trim());
            if (data.length < SALT_SIZE) {
                return null;
            }
            xor(data);
            return new String(data, SALT_SIZE, data.length - SALT_SIZE, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** XORs what follows the salt with the salt's key stream. */
    private static void xor(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] block = null;
            for (int i = SALT_SIZE; i < data.length; i++) {
                int n = (i - SALT_SIZE) % 16;
                if (n == 0) {
                    md.update(data, 0, SALT_SIZE);
                    md.update((byte) ((i - SALT_SIZE) / 16));
                    block = md.digest();
                }
                data[i] ^= block[n];
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
