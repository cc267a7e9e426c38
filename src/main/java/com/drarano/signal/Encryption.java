package com.drarano.signal;

/**
 * Cipher of the messages exchanged with the signalling server. The cipher is not written yet, so
 * no reply can be decoded.
 */
public class Encryption {

    /** The plain text of an encrypted server reply, or null when it cannot be decoded. */
    public String decodeMessage(String message) {
        return null;
    }
}
