/*
 * Writes log lines under one tag, each prefixed with the calling class, method and line, found by
 * walking the current thread's stack; a flag per level can switch output off.
 */
package com.yalantis.pulltorefresh.library.util;

import android.text.TextUtils;
import android.util.Log;

public final class Logger {
    private static final String TAG = "PullToRefresh";

    /**
     * Gates the d overloads, which write at verbose level.
     */
    private static boolean logEnabled_v = true;
    private static boolean logEnabled_i = true;
    private static boolean logEnabled_e = true;
    
    public static void d() {
        if (logEnabled_v) {
            Log.v(TAG, getLocation());
        }
    }

    public static void d(String msg) {
        if (logEnabled_v) {
            Log.v(TAG, getLocation() + msg);
        }
    }

    public static void i(String msg) {
        if (logEnabled_i) {
            Log.i(TAG, getLocation() + msg);
        }
    }
    
    public static void i() {
        if (logEnabled_i) {
            Log.i(TAG, getLocation());
        }
    }

    public static void e(String msg) {
        if (logEnabled_e) {
            Log.e(TAG, getLocation() + msg);
        }
    }

    public static void e(String msg, Throwable e) {
        if (logEnabled_e) {
            Log.e(TAG, getLocation() + msg, e);
        }
    }

    public static void e(Throwable e) {
        if (logEnabled_e) {
            Log.e(TAG, getLocation(), e);
        }
    }
    
    public static void e() {
        if (logEnabled_e) {
            Log.e(TAG, getLocation());
        }
    }

    private static String getLocation() {
        final String className = Logger.class.getName();
        final StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        boolean found = false;
        for (StackTraceElement trace : traces) {
            try {
                if (found) {
                    if (!trace.getClassName().startsWith(className)) {
                        // A frame whose class cannot be loaded is skipped, and the walk moves on
                        // to later frames.
                        Class<?> clazz = Class.forName(trace.getClassName());
                        return "[" + getClassName(clazz) + ":" + trace.getMethodName() + ":"
                                + trace.getLineNumber() + "]: ";
                    }
                } else if (trace.getClassName().startsWith(className)) {
                    found = true;
                    continue;
                }
            } catch (ClassNotFoundException e) {
                // skip frames whose class cannot be loaded
            }
        }

        return "[]: ";
    }

    /**
     * Anonymous classes have an empty simple name, so the name of the nearest named enclosing
     * class is used; if there is none, the result is empty.
     */
    private static String getClassName(Class<?> clazz) {
        if (clazz != null) {
            if (!TextUtils.isEmpty(clazz.getSimpleName())) {
                return clazz.getSimpleName();
            }

            return getClassName(clazz.getEnclosingClass());
        }

        return "";
    }
}
