/*
 * Maps each scope type to its OAuth2 scope URL string through a static switch lookup.
 */
package com.obnonor.dch.oauth2.data;

/**
 * Enum for the authorized api service scopes.
 */
public enum MDGoogleOAuth2Scopes {
    WEAVE;

    public static String getScopeByType(MDGoogleOAuth2Scopes type) {
        String scope = null;
        // A null type throws NullPointerException at the switch.
        switch (type) {
            case WEAVE:
                scope = "https://www.googleapis.com/auth/weave.app";
                break;
        }
        return scope;
    }
}
