/*
 * Checks a time-zone ID against the "regular" array of a bundled JSON asset. The asset is reread
 * on every call.
 */
package org.cylatro.utils;

import com.obnonor.lib.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDTimeZoneUtil {

    private static final String TAG = "MDTimeZone";
    private static final String TIME_ZONE_LIST_NAME = "TimezoneList.json";

    public static boolean isContainTimeZone(String timezone) {
        boolean isContained = false;
        String jsonString = ReflectionUtil.loadJsonFromAsset(TIME_ZONE_LIST_NAME);
        try {
            JSONObject json = new JSONObject(jsonString);
            JSONArray tzJsonArray = json.getJSONArray(ConfigKey.TIMEZONE_REGULAR);
            for (int i = 0; i < tzJsonArray.length(); i++) {
                String tz = tzJsonArray.getString(i);
                // The match is exact and case-sensitive. A malformed or missing array is logged
                // and leads to false.
                if (timezone.equals(tz)) {
                    isContained = true;
                    break;
                }
            }
        } catch (JSONException e){
            LogUtil.e(TAG, e.toString());
        }
        return isContained;
    }
}
