/*
 * Holds one motion-detection setting: an on/off flag, a grid of cells and a sensitivity. It
 * provides a range check, field-by-field equality and a JSON-style string form, and the grid is
 * always read as 5 by 5.
 */
package com.obnonor.dch.device.ipcam;

import java.util.Locale;

public class MDMotionDetection {
    public boolean enabled;
    public boolean[][] area;
    public int sensitivity;

    /**
     * Requires a non-null area and a sensitivity from 0 to 100 inclusive. It does not check the
     * grid's dimensions or the enabled flag.
     */
    public boolean isValid() {
        return area != null && sensitivity >=0 && sensitivity <=100;
    }

    /**
     * Walks exactly 5 rows of 5 cells, so area must be non-null with at least that size or
     * indexing throws. The output looks like "[[true, false, false, false, false], [...], ...]".
     */
    private String getAreaString() {
        String ret = "";
        ret += "[";
        for(int i=0; i<5; i++) {
            if (i!=0) ret+=", ";
            ret+="[";
            for(int j=0; j<5; j++) {
                if(j!=0) ret+=", ";
                ret += area[i][j];
            }
            ret+="]";
        }
        ret+="]";
        return ret;
    }

    /**
     * Compares enabled and sensitivity first. A null grid on either side is equal only to a null
     * grid on the other. Otherwise only the first 5x5 cells are compared, so cells beyond that
     * never affect the result.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof MDMotionDetection) {
            MDMotionDetection obj = (MDMotionDetection) o;
            if(obj.enabled != enabled) return false;
            if(obj.sensitivity != sensitivity) return false;
            if(obj.area == null || area == null) return obj.area == area;
            for(int i=0; i<5; i++) {
                for(int j=0; j<5; j++) {
                    if(obj.area[i][j] != area[i][j]) return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // Locale.US keeps %d output in ASCII digits. getAreaString is called unconditionally, so a
        // null area throws here.
        return String.format(Locale.US, "{\"enabled\": %s, \"area\": %s, \"sensitivity\": %d}", enabled, getAreaString(), sensitivity);
    }
}
