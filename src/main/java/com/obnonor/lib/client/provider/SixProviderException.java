/*
 * Checked exception whose only content is a message about a provider failure.
 */
package com.obnonor.lib.client.provider;

public class SixProviderException extends Exception {
    private static final long serialVersionUID = 1L;

    public SixProviderException(String message) {
        super(message);
    }
}
