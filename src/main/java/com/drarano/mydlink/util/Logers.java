package com.drarano.mydlink.util;

import android.util.Log;

/** Debug log of the tunnel library. */
public class Logers {

    private static final String TAG = "Logers";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
