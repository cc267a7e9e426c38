package com.obnonor.dch.device.auth;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * HNAP session of one device after the Login challenge. The private key is the uppercase hex
 * HMAC-MD5 of the challenge keyed by publicKey + password, the login password the same of the
 * challenge keyed by the private key. Every later call is signed with the private key.
 */
public class MDAuth {
    private String mCookie;
    private String mPrivateKey;
    private String mEncryptedPassword;

    /**
     * If the key cannot be derived, the keys stay null and calls go out unsigned.
     */
    public MDAuth(String challenge, String publicKey, String cookie, String password) {
        mCookie = cookie;
        String keySeed = publicKey + password;
        try {
            mPrivateKey = new HmacMD5(keySeed).getHmacMD5Str(challenge).toUpperCase(Locale.getDefault());
            mEncryptedPassword = new HmacMD5(mPrivateKey).getHmacMD5Str(challenge).toUpperCase(Locale.getDefault());
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
    }

    public String getCookie() {
        return mCookie;
    }

    public String getEncrypedPassword() {
        return mEncryptedPassword;
    }

    /**
     * The HNAP_AUTH value of one call: the signature of the timestamp followed by the quoted SOAP
     * action, a space, then the timestamp. For action "GetDeviceSettings" the signed text is
     * 1500000000000"http://purenetworks.com/HNAP1/GetDeviceSettings".
     */
    public String getAuthentication(String namespace, String soapAction) {
        String result = null;
        String timestamp = String.valueOf(System.currentTimeMillis());
        String data = timestamp + "\"" + namespace + soapAction + "\"";
        try {
            if (mPrivateKey != null) {
                result = new HmacMD5(mPrivateKey).getHmacMD5Str(data).toUpperCase(Locale.getDefault())
                        + " " + timestamp;
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * AES-128 of the text, zero-padded to whole 16-byte blocks, keyed by the private key read as
     * hex; uppercase hex. The device decrypts it with the same key. Null without a private key.
     */
    public String encrypt(String text) {
        String result = null;
        try {
            if (mPrivateKey != null) {
                byte[] key = new byte[16];
                for (int i = 0; i < key.length; i++) {
                    key[i] = (byte) Integer.parseInt(mPrivateKey.substring(i * 2, i * 2 + 2), 16);
                }
                byte[] plain = text.getBytes(StandardCharsets.UTF_8);
                byte[] padded = new byte[Math.max(16, (plain.length + 15) / 16 * 16)];
                System.arraycopy(plain, 0, padded, 0, plain.length);
                Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
                byte[] out = cipher.doFinal(padded);
                StringBuilder sb = new StringBuilder(out.length * 2);
                for (byte b : out) {
                    sb.append(String.format("%02X", b & 0xff));
                }
                result = sb.toString();
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return result;
    }
}
