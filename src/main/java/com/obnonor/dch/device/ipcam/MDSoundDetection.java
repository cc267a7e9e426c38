/*
 * Holds a sound-detection setting, an on/off flag plus a threshold, with a range check, value
 * equality on both fields and a JSON-style string form.
 */
package com.obnonor.dch.device.ipcam;

import java.util.Locale;

public class MDSoundDetection {
    public boolean enabled;
    public int threshold;

    /**
     * Valid only for 0 to 100 inclusive; the enabled flag is not checked.
     */
    public boolean isValid() {
        return threshold >= 0 && threshold <=100;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof MDSoundDetection) {
            MDSoundDetection obj = (MDSoundDetection) o;
            if(obj.enabled != enabled) return false;
            if(obj.threshold != threshold) return false;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // The threshold is written under the JSON key "sensitivity".
        return String.format(Locale.US, "{\"enabled\": %s, \"sensitivity\": %d}", enabled, threshold);
    }
}
