/*
 * Checked exception that carries only a detail message, passed to Exception.
 */
package com.obnonor.dch.oauth2;

/**
 * Google Sign In Exception
 */

public class MDGoogleSignInException extends Exception {
    public MDGoogleSignInException(String detailMessage) {
        super(detailMessage);
    }
}
