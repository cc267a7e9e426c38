package org.cylatro.utils;

import android.content.Context;

import org.belderio.utils.AssetUtil;


/**
 * Looks up the app's resources by name, for names the code builds at run time, and reads asset
 * files. {@link #initialize(Context)} must run first (the application does it in onCreate).
 */
public class ReflectionUtil {
    private static final String PACKAGE_NAME = "com.drarano.mydlinkmyhome";

    private static Context sContext;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Returns 0 when no string has that name.
     */
    public static int getStringResIdByName(String name) {
        return sContext.getResources().getIdentifier(name, "string", PACKAGE_NAME);
    }

    /**
     * The id of the string named prefix + "_" + name, e.g. "schedule_cycle" and "daily" give
     * schedule_cycle_daily.
     */
    public static int getStringResIdByName(String prefix, String name) {
        return getStringResIdByName(prefix + "_" + name);
    }

    /**
     * Returns 0 when no drawable has that name.
     */
    public static int getDrawableResIdByName(String name) {
        return sContext.getResources().getIdentifier(name, "drawable", PACKAGE_NAME);
    }

    /**
     * Returns null when no string has that name. Throws (NullPointerException) before
     * initialize has run.
     */
    public static String getStringByName(String name) {
        int id = getStringResIdByName(name);
        if (id == 0)
            return null;
        return sContext.getString(id);
    }

    /**
     * Returns the whole asset file as UTF-8 text, or null when it cannot be read.
     */
    public static String loadJsonFromAsset(String fileName) {
        return AssetUtil.loadJSONFromAsset(sContext, fileName);
    }
}
