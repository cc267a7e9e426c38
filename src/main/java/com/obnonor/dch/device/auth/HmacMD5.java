/*
 * Holds one initialized HMAC-MD5 instance and returns lowercase hex signatures of UTF-8 strings.
 */
package com.obnonor.dch.device.auth;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-MD5 under one key, given as lowercase hex.
 */
public class HmacMD5 {
    private static final String ALGORITHM = "HmacMD5";

    /**
     * A Mac is not thread-safe. doFinal resets it, so calls may repeat but not run concurrently.
     */
    private final Mac mMac;

    public HmacMD5(String key) throws GeneralSecurityException {
        mMac = Mac.getInstance(ALGORITHM);
        // The key's UTF-8 characters are the key bytes; hex is not decoded.
        mMac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
    }

    public String getHmacMD5Str(String data) {
        byte[] digest = mMac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // b & 0xff gives two digits per byte, so 32 in total.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
