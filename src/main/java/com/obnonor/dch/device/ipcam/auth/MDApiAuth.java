/*
 * Derives HMAC-MD5 credentials for a camera API from a stored password and a server challenge.
 * setChallenge must run first: it builds a private key from the public key and password, and both
 * the encrypted password and every sidForApi signature are keyed by it.
 */
package com.obnonor.dch.device.ipcam.auth;

import com.obnonor.dch.device.auth.HmacMD5;

import java.security.GeneralSecurityException;
import java.util.Locale;

public class MDApiAuth {
    private String mPassword;
    private String mEncryptedPassword;
    private String mPrivateKey;

    public MDApiAuth(String password) {
        mPassword = password;
    }

    public void setChallenge(String challenge, String publicKey) {
        String keySeed = publicKey + mPassword;
        try {
            // If HMAC setup throws, both fields keep their previous values, which are null before
            // the first successful call.
            mPrivateKey = new HmacMD5(keySeed).getHmacMD5Str(challenge).toUpperCase(Locale.getDefault());
            mEncryptedPassword = new HmacMD5(mPrivateKey).getHmacMD5Str(challenge).toUpperCase(Locale.getDefault());
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
    }

    public String getEncryptedPassword() {
        return mEncryptedPassword;
    }

    /**
     * Returns null while no private key exists; e.g. timestamp 1700 and api "GetStatus" sign the
     * string "1700/GetStatus".
     */
    public String sidForApi(String api, long timestamp) {
        String data = String.valueOf(timestamp) + "/" + api;

        String result = null;

        try {
            if(mPrivateKey != null) {
                result = new HmacMD5(mPrivateKey).getHmacMD5Str(data).toUpperCase(Locale.getDefault());
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }

        return result;
    }
}
