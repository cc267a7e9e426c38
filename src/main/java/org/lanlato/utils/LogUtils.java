package org.lanlato.utils;

import android.util.Log;

public class LogUtils {
    /**
     * Logcat cuts a message at about 4000 characters, so longer text is logged in pieces.
     */
    private static final int MAX_LOG_LENGTH = 4000;

    public static void longLOGD(String tag, String msg) {
        if (msg == null) {
            Log.d(tag, "null");
            return;
        }
        for (int start = 0; start < msg.length(); start += MAX_LOG_LENGTH) {
            Log.d(tag, msg.substring(start, Math.min(msg.length(), start + MAX_LOG_LENGTH)));
        }
    }
}
