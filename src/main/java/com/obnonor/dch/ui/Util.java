/*
 * Converts a density-independent pixel count to physical pixels with the device's display metrics,
 * dropping any fraction.
 */
package com.obnonor.dch.ui;

import android.content.res.Resources;
import android.util.TypedValue;

public class Util {
    public static int dpToPx(Resources res, int dp) {
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, res.getDisplayMetrics());

        return px;
    }
}
