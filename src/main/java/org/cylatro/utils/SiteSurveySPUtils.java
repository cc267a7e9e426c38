/*
 * Keeps the last chosen Wi-Fi network in one private preferences file: its SSID, password, the raw
 * scan-result JSON and whether that result is 5 GHz. Call setSSIDInSP to save. Callers check
 * hasPreSSIDResult before reading the values back.
 */
package org.cylatro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnonor.dch.device.config.ConfigDeviceScanResult;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteSurveySPUtils {
    private static final String SSSP_KEY = "MDSiteSurvey";
    private static final String SSSP_SSID_KEY = "ssid";
    private static final String SSSP_PWD_KEY = "password";
    private static final String SSSP_RESULT_JSON_KEY = "resultJson";
    private static final String SSSP_RESULT_RADIOID = "radioId";

    public static void setSSIDInSP(Context context, String ssid, String pwd, String resultJson){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SSSP_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SSSP_SSID_KEY, ssid);
        // A null password is stored as "", so after a save only a null ssid or resultJson can make
        // hasPreSSIDResult false. For a String value, Android treats null as removing the key.
        editor.putString(SSSP_PWD_KEY, (pwd == null) ? "" : pwd);
        editor.putString(SSSP_RESULT_JSON_KEY, resultJson);
        JSONObject resultJsonObject = null;
        try {
            // If parsing fails, the error is printed and resultJsonObject stays null. It is still
            // passed to ConfigDeviceScanResult.
            resultJsonObject = new JSONObject(resultJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The 5 GHz flag is stored as a boolean under the key named "radioId".
        editor.putBoolean(SSSP_RESULT_RADIOID, new ConfigDeviceScanResult(resultJsonObject).is5GHz());
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // later read in the same process sees the new values.
        editor.apply();
    }

    public static boolean hasPreSSIDResult(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SSSP_KEY, Context.MODE_PRIVATE);
        String ssid = sharedPreferences.getString(SSSP_SSID_KEY, null);
        String pwd = sharedPreferences.getString(SSSP_PWD_KEY, null);
        String ssidJson = sharedPreferences.getString(SSSP_RESULT_JSON_KEY, null);
        return ssid != null && pwd != null && ssidJson != null;
    }

    public static String getSSIDFromSP(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SSSP_KEY, Context.MODE_PRIVATE);
        return sharedPreferences.getString(SSSP_SSID_KEY, null);
    }

    public static String getPwdFromSP(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SSSP_KEY, Context.MODE_PRIVATE);
        return sharedPreferences.getString(SSSP_PWD_KEY, null);
    }

    /**
     * Malformed stored JSON throws JSONException. Call this only after hasPreSSIDResult has
     * returned true.
     */
    public static JSONObject getResultJsonFromSP (Context context) throws JSONException{
        SharedPreferences sharedPreferences = context.getSharedPreferences(SSSP_KEY, Context.MODE_PRIVATE);
        return new JSONObject(sharedPreferences.getString(SSSP_RESULT_JSON_KEY, null));
    }

}
