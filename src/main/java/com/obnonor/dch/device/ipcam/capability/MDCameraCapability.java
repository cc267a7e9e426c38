/*
 * Answers per-model camera capability questions from a JSON asset loaded once into a lazily
 * created shared instance. Each top-level value in the asset is an entry with a "models" array, an
 * optional "class" name and optional capability keys. getItemByModelName finds the entry that
 * lists a model, and every capability query only checks whether that entry has the key, ignoring
 * its value.
 */
package com.obnonor.dch.device.ipcam.capability;

import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;

import com.obnonor.lib.utils.LogUtil;

import java.util.Iterator;

import org.cylatro.utils.ReflectionUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDCameraCapability extends MultiDexApplication {
    private static final String FILE_IPCAM_CAPABILITY = "MDHCameraCapability.json";
    private static final String TAG = MDCameraCapability.class.getSimpleName();
    private static MDCameraCapability mInstance;
    private JSONObject mConfig;

    public static MDCameraCapability getInstance() {
        if (mInstance == null) {
            mInstance = new MDCameraCapability();
        }
        return mInstance;
    }

    private MDCameraCapability() {
        // If parsing fails, the exception is only printed and mConfig stays null.
        String res = ReflectionUtil.loadJsonFromAsset(FILE_IPCAM_CAPABILITY);
        try {
            mConfig = new JSONObject(res);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getConfig() {
        return mConfig;
    }

    /**
     * Scans every entry, and the break leaves only the models loop, so a model listed in several
     * entries resolves to the last one in key iteration order. An entry that is not an object or
     * has no "models" array is skipped through the caught exception. Returns null when nothing
     * matches.
     */
    private JSONObject getItemByModelName(@NonNull String modelName) {
        JSONObject item = null;
        Iterator<String> keys = mConfig.keys();
        while (keys.hasNext()) {
            String compareKey = keys.next();
            try {
                JSONObject compareItem = mConfig.getJSONObject(compareKey);
                JSONArray models = compareItem.getJSONArray("models");

                for (int i = 0; i < models.length(); i++) {
                    String model = models.get(i).toString();

                    if (modelName.equals(model)) {
                        item = compareItem;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return item;
    }

    /**
     * Returns null when no entry matches or the entry has no "class" string; the value is also
     * logged under the tag "XXX" before being returned.
     */
    public String classNameForModel(@NonNull String modelName) {
        String s = null;
        JSONObject item = getItemByModelName(modelName);
        if (item != null) {
            try {
                LogUtil.e("XXX", item.getString("class"));
                s = item.getString("class");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return s;
    }

    /**
     * Presence alone counts: an entry with "ptz": false still reports PTZ support, and an unknown
     * model reports false for every capability.
     */
    private boolean capableOf(@NonNull String operation, @NonNull String modelName) {
        JSONObject item = getItemByModelName(modelName);
        return item != null && item.has(operation);

    }

    public boolean ptzforModel(@NonNull String modelName) {
        return  capableOf("ptz", modelName);
    }

    public boolean playbackForMode(@NonNull String modelName) {
        return  capableOf("playback", modelName);
    }

    public boolean motionDetectionForModel(@NonNull String modelName) {
        return  capableOf("motionDetection", modelName);
    }

    public boolean soundDetectionForModel(@NonNull String modelName) {
        return  capableOf("soundDetection", modelName);
    }

    public boolean ceilingMountForModel(@NonNull String modelName) {
        return  capableOf("ceilingMount", modelName);
    }

    public boolean disableApModeForModel(@NonNull String modelName) {
        return  capableOf("disableApMode", modelName);
    }

    public boolean pirForModel(@NonNull String modelName) {
        return  capableOf("pir", modelName);
    }

    public boolean supportH264ForModel(@NonNull String modelName) {
        return  capableOf("supportH264", modelName);
    }

    public boolean changeResolutionForModel(@NonNull String modelName) {
        return capableOf("changeResolution", modelName);
    }

    public boolean changeProfileForModel(@NonNull String modelName) {
        return capableOf("changeProfile", modelName);
    }

    public boolean privacyModeForModel(@NonNull String modelName) {
        return capableOf("privacyMode", modelName);
    }
}
