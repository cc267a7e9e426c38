/*
 * Wraps a single client connection to the device data tree as a process-wide singleton: it
 * authenticates with a token, registers value listeners and writes single fields of structures and
 * thermostats. Each setter builds a slash-separated path with PathBuilder, and sendRequest writes
 * the value there. Outcomes are reported through the wrapper installed by setCompletionListener.
 * createInstance must run before getInstance returns anything, and writes made before
 * setCompletionListener carry a null listener.
 */
package com.obnonor.nest;

import android.content.Context;

import com.firebase.client.Config;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Logger;
import com.firebase.client.ValueEventListener;
import com.obnonor.lib.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseManager {

    private static final String NEST_FIREBASE_URL = System.getProperty("nest.firebase", "https://developer-api.nest.com");
    private static final String TAG = FirebaseManager.class.getSimpleName();
    private static FirebaseManager sInstance = null;
    private Context mContext;
    private Firebase mFirebase;
    private Firebase.CompletionListener mCompletionListener;

    /**
     * Cycles the connection offline and online, then gives the library the Android context and
     * silences its logging before the root reference is created.
     */
    private FirebaseManager(Context context) {
        mContext = context;

        Firebase.goOffline();
        Firebase.goOnline();
        Firebase.setAndroidContext(mContext);
        Config defaultConfig = Firebase.getDefaultConfig();
        defaultConfig.setLogLevel(Logger.Level.NONE);

        mFirebase = new Firebase(NEST_FIREBASE_URL);
    }

    /**
     * Only the first call builds the instance; later calls ignore their context.
     */
    public static FirebaseManager createInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseManager(context);
        }
        return sInstance;
    }

    /**
     * Null until createInstance has run.
     */
    public static FirebaseManager getInstance() {
        return sInstance;
    }

    public void authenticate(String token, Firebase.AuthListener listener) {
        LogUtil.v(TAG, "authenticating with token");
        mFirebase.auth(token, listener);
    }

    public void addListener(ValueEventListener listener) {
        mFirebase.addValueEventListener(listener);
    }

    /**
     * Affects only writes made after this call.
     */
    public void setCompletionListener(CompletionListener listener) {
        mCompletionListener = new CustomCompletionListener(listener);
    }

    public void setStructureAwayMode(NestStructure structure, NestStructure.AwayMode mode) {
        String path = buildStructureFieldPath(structure.id, "away");
        sendRequest(path, mode.getModeString());
    }

    public void setThermostatHVACMode(NestThermostat thermostat, NestThermostat.HvacMode mode) {
        String path = buildThermostatFieldPath(thermostat.id, "hvac_mode");
        sendRequest(path, mode.getModeString());
    }

    public void setThermostatFanTimerActive(NestThermostat thermostat, boolean isActive) {
        String path = buildThermostatFieldPath(thermostat.id, "fan_timer_active");
        sendRequest(path, isActive);
    }

    /**
     * The caller supplies the field key, so one method writes the target, high or low value; the
     * value is stored as a whole number.
     */
    public void setThermostatTargetTemperatureF(NestThermostat thermostat, String temperatureKey,
            long temperatureInFahrenheit) {
        String path = buildThermostatFieldPath(thermostat.id, temperatureKey);
        sendRequest(path, temperatureInFahrenheit);
    }

    public void setThermostatTargetTemperatureC(NestThermostat thermostat, String temperatureKey,
            double temperatureInCelcius) {
        String path = buildThermostatFieldPath(thermostat.id, temperatureKey);
        sendRequest(path, temperatureInCelcius);
    }

    /**
     * Writes under the root at a path such as /structures/<id>/away.
     */
    private void sendRequest(String path, Object object) {
        mFirebase.child(path).setValue(object, mCompletionListener);
    }

    private String buildStructureFieldPath(String structureID, String propertyID) {
        return new PathBuilder().append("structures").append(structureID).append(propertyID).build();
    }

    private String buildThermostatFieldPath(String thermostatID, String propertyID) {
        return new PathBuilder()
                .append("devices")
                .append("thermostats")
                .append(thermostatID)
                .append(propertyID)
                .build();
    }

    /**
     * Every segment gets a leading slash: "devices", "thermostats", "t1" builds
     * "/devices/thermostats/t1". Segments are not escaped.
     */
    private static class PathBuilder {

        private StringBuilder mBuilder = new StringBuilder();

        public PathBuilder() {
        }

        public PathBuilder append(String entry) {
            mBuilder.append("/").append(entry);
            return this;
        }

        public String build() {
            return mBuilder.toString();
        }
    }

    /**
     * Turns the library callback into success, or into an error code with a readable message; it
     * does nothing when it was given a null listener.
     */
    private class CustomCompletionListener implements Firebase.CompletionListener {

        private CompletionListener mCompletionListener;

        public CustomCompletionListener(CompletionListener listener) {
            mCompletionListener = listener;
        }

        @Override
        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
            if (mCompletionListener != null) {
                if (firebaseError == null) {
                    LogUtil.v("Firebase.CompletionListener", "Request successful");
                    mCompletionListener.omComplete();
                } else {
                    LogUtil.e("Firebase.CompletionListener",
                            "Error: " + firebaseError.getCode() + " " + firebaseError.getMessage());
                    // The message is tried as JSON with an "error" field, so {"error":"blocked"}
                    // passes "blocked" on. When it is not JSON or lacks that field, getString
                    // throws and the raw message is passed instead.
                    String strMsg = firebaseError.getMessage();
                    JSONObject msgJson;
                    try {
                        msgJson = new JSONObject(strMsg);
                        String error = msgJson.getString("error");
                        mCompletionListener.onError(firebaseError.getCode(), error);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mCompletionListener.onError(firebaseError.getCode(), strMsg);
                    }
                }
            }
        }
    }

    /**
     * Outcome of a single write: omComplete on success, onError with the code and message
     * otherwise.
     */
    public interface CompletionListener {

        void omComplete();

        void onError(int errorCode, String errorMessage);
    }
}
