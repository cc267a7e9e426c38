package com.drarano.mydlink.util;

import java.nio.charset.StandardCharsets;

public class Base64 {

    /** Base64 of the string's UTF-8 bytes, on one line (for Basic authorization). */
    public static String encode(String str) {
        return android.util.Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8),
                android.util.Base64.NO_WRAP);
    }
}
