/*
 * Carries any other relay-request error reason from the signalling server as its message.
 */
package com.drarano.mydlink.exception;

public class FailConnectRelayServerException extends Exception {

    public FailConnectRelayServerException(String message) {
        super(message);
    }
}
