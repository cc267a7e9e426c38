package com.drarano.mydlink.util;

/** Remembers the step a relay connect last reached (0 once it succeeds). */
public class ErrorCodeUtil {

    private static int lastSubErrorCode = 0;

    public static synchronized void setLastSubErrorCode(int code) {
        lastSubErrorCode = code;
    }
}
