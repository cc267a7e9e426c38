/*
 * Keeps the account's access token and the current list of structures with thermostats, and turns
 * remote changes into EventBus events. login authenticates FirebaseManager with the token, and on
 * success mAuthListener attaches the value and completion listeners. From then on, each data
 * change rebuilds mList and posts NestDataChanged. Setters forward writes to FirebaseManager with
 * fixed field keys, and a failed write reposts the current list. The token lives in private shared
 * preferences, loaded lazily by hasToken, and logout clears it locally and revokes it remotely on
 * a background thread.
 */
package com.obnonor.nest;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.drarano.mydlinkmyhome.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.obnonor.lib.utils.LogUtil;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class NestManager {

    /**
     * The token fills the %s placeholder; a system property can replace the base address.
     */
    private static final String DEAUTHORIZATION_URL = System.getProperty("nest.api", "https://api.home.nest.com") + "/oauth2/access_tokens/%s";
    private static NestManager sInstance = null;
    private String mToken = null;
    private Context mContext;
    private ArrayList<NestStructure> mList = new ArrayList<NestStructure>();
    private FirebaseManager mFirebaseManager;
    /**
     * NestAuthSuccess is posted before the listeners are attached; revocation and auth errors both
     * post NestAuthFailed.
     */
    private Firebase.AuthListener mAuthListener = new Firebase.AuthListener() {
        @Override
        public void onAuthSuccess(Object authData) {
            EventBus.getDefault().post(new NestAuthSuccess());
            mFirebaseManager.addListener(mValueEventListener);
            mFirebaseManager.setCompletionListener(mCompletionListener);
        }

        @Override
        public void onAuthRevoked(FirebaseError error) {
            EventBus.getDefault().post(new NestAuthFailed(error));
        }

        @Override
        public void onAuthError(FirebaseError error) {
            EventBus.getDefault().post(new NestAuthFailed(error));
        }
    };
    /**
     * Each snapshot covers the whole tree under the root. mList is rebuilt from it before the
     * event is posted, and the event holds that list object, not a copy.
     */
    private ValueEventListener mValueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            LogUtil.v("onDataChange: " + dataSnapshot.toString());
            FetchData(dataSnapshot);
            EventBus.getDefault().post(new NestDataChanged(mList));
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {
        }
    };
    /**
     * On a failed write the current mList is posted again; an error text of exactly "blocked" also
     * posts NestDataRateLimit.
     */
    private FirebaseManager.CompletionListener mCompletionListener = new FirebaseManager.CompletionListener() {
        @Override
        public void omComplete() {
            LogUtil.v("CompletionListener", "Request successful");
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            LogUtil.e("CompletionListener", "Error: " + errorCode + " " + errorMessage);
            EventBus.getDefault().post(new NestDataChanged(mList));
            if (errorMessage.equals("blocked")) {
                EventBus.getDefault().post(new NestDataRateLimit());
            }
        }
    };

    /**
     * Creates or reuses the FirebaseManager singleton with this context and starts cookie syncing
     * for web views.
     */
    private NestManager(Context context) {
        mContext = context;
        mFirebaseManager = FirebaseManager.createInstance(context);

        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
        cookieSyncManager.startSync();
    }

    /**
     * Only the first call builds the instance; getInstance returns null before that.
     */
    public static NestManager createInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NestManager(context);
        }
        return sInstance;
    }

    public static NestManager getInstance() {
        return sInstance;
    }

    /**
     * Updates memory and writes through to preferences at once; null clears the stored token.
     */
    public void setToken(String token) {
        mToken = token;
        commit();
    }

    /**
     * Preferences are read only while no token is in memory, so after one successful load they are
     * not read again until the token becomes null.
     */
    public boolean hasToken() {
        if (mToken == null) {
            checkout();
            if (mToken == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the in-memory token, which after a restart is loaded only by hasToken, so that call
     * comes first.
     */
    public void login() {
        LogUtil.d("Nest login");
        mFirebaseManager.authenticate(mToken, mAuthListener);
    }

    /**
     * Local state is cleared before any network call: the token leaves memory and preferences and
     * all web view cookies are removed. The revocation DELETE then runs on a new thread and only
     * its response code is logged.
     */
    public void logout() {
        // keep the token for the revocation request before it is cleared
        final String token = mToken;
        setToken(null);
        CookieManager.getInstance().removeAllCookie();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Locale.US keeps the formatting independent of the device locale.
                String logoutURL = String.format(Locale.US, DEAUTHORIZATION_URL, token);
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(logoutURL);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("DELETE");
                    // getResponseCode is what sends the request and waits for the reply.
                    LogUtil.d("Nest logout " + conn.getResponseCode());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    public void setStructureAwayMode(NestStructure structure, NestStructure.AwayMode mode) {
        mFirebaseManager.setStructureAwayMode(structure, mode);
    }

    public void setThermostatHVACMode(NestThermostat thermostat, NestThermostat.HvacMode mode) {
        mFirebaseManager.setThermostatHVACMode(thermostat, mode);
    }

    public void setThermostatFanTimerActive(NestThermostat thermostat, boolean isActive) {
        mFirebaseManager.setThermostatFanTimerActive(thermostat, isActive);
    }

    /**
     * The six temperature setters differ only in the field key and in sending Fahrenheit as long
     * or Celsius as double.
     */
    public void setThermostatTargetTemperatureF(NestThermostat thermostat, long temperature) {
        mFirebaseManager.setThermostatTargetTemperatureF(thermostat, "target_temperature_f",
                temperature);
    }

    public void setThermostatTargetTemperatureHighF(NestThermostat thermostat, long temperature) {
        mFirebaseManager.setThermostatTargetTemperatureF(thermostat,
                "target_temperature_high_f", temperature);
    }

    public void setThermostatTargetTemperatureLowF(NestThermostat thermostat, long temperature) {
        mFirebaseManager.setThermostatTargetTemperatureF(thermostat,
                "target_temperature_low_f", temperature);
    }

    public void setThermostatTargetTemperatureC(NestThermostat thermostat, double temperature) {
        mFirebaseManager.setThermostatTargetTemperatureC(thermostat, "target_temperature_c",
                temperature);
    }

    public void setThermostatTargetTemperatureHighC(NestThermostat thermostat,
            double temperature) {
        mFirebaseManager.setThermostatTargetTemperatureC(thermostat,
                "target_temperature_high_c", temperature);
    }

    public void setThermostatTargetTemperatureLowC(NestThermostat thermostat, double temperature) {
        mFirebaseManager.setThermostatTargetTemperatureC(thermostat,
                "target_temperature_low_c", temperature);
    }

    /**
     * commit writes synchronously; putting a null string removes the key.
     */
    private void commit() {
        String nestPreferenceFilename = mContext.getString(R.string.preference_file);
        String nestTokenKey = mContext.getString(R.string.preference_nest_key_token);
        SharedPreferences settings = mContext.getSharedPreferences(nestPreferenceFilename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(nestTokenKey, mToken);
        editor.commit();
    }

    /**
     * Leaves mToken null when nothing is stored.
     */
    private void checkout() {
        String nestPreferenceFilename = mContext.getString(R.string.preference_file);
        String nestTokenKey = mContext.getString(R.string.preference_nest_key_token);
        SharedPreferences settings = mContext.getSharedPreferences(nestPreferenceFilename, Context.MODE_PRIVATE);
        mToken = settings.getString(nestTokenKey, null);
    }

    /**
     * Structures come first because FetchThermostats walks the thermostats of the structures now
     * in mList and passes each one's away mode.
     */
    private void FetchData(DataSnapshot ds) {
        DataSnapshot structures = ds.child("structures");
        FetchStructures(structures);
        DataSnapshot thermostats = ds.child("devices").child("thermostats");
        FetchThermostats(thermostats);
    }

    /**
     * With an existing list, structures whose structure_id is already in mList are updated in
     * place and reused, and others are built new. Structures missing from the snapshot drop out
     * when newList replaces mList. Only structures with at least one thermostat are kept; for
     * example, old {A, B} and snapshot {A, C} gives {A updated, C}.
     */
    private void FetchStructures(DataSnapshot structures) {
        if (mList.size() > 0) {
            ArrayList<NestStructure> newList = new ArrayList<NestStructure>();

            for (DataSnapshot str : structures.getChildren()) {
                String strID = (String) str.child("structure_id").getValue();
                boolean isNew = true;
                for (NestStructure oldStr : mList) {
                    if (oldStr.id.equals(strID)) {
                        oldStr.updateFromDataSnapshot(str);
                        // If the updated structure has no thermostats, isNew stays true, so a new
                        // NestStructure is built from the same snapshot and kept only if it has
                        // thermostats.
                        if (oldStr.thermostats.size() > 0) {
                            isNew = false;
                            newList.add(oldStr);
                        }
                        break;
                    }
                }
                if (isNew) {
                    NestStructure newStr = new NestStructure(str);
                    if (newStr.thermostats.size() > 0) {
                        newList.add(newStr);
                    }
                }
            }
            mList = newList;
        } else {
            // First load: each structure with at least one thermostat is added in snapshot order.
            for (DataSnapshot str : structures.getChildren()) {
                NestStructure newStr = new NestStructure(str);
                if (newStr.thermostats.size() > 0) {
                    mList.add(newStr);
                }
            }
        }
    }

    /**
     * Each thermostat held by a kept structure is looked up by its id under devices/thermostats;
     * other thermostats in the snapshot are not read.
     */
    private void FetchThermostats(DataSnapshot thermostats) {
        for (NestStructure str : mList) {
            ArrayList<NestThermostat> nestThermostats = str.thermostats;
            for (NestThermostat thermo : nestThermostats) {
                DataSnapshot tds = thermostats.child(thermo.id);
                thermo.updateFromDataSnapshot(tds, str.awayMode);
            }
        }
    }

    /**
     * Posted with the error for both revoked and failed authentication.
     */
    public class NestAuthFailed {

        public FirebaseError error;

        public NestAuthFailed(FirebaseError error) {
            this.error = error;
        }
    }

    public class NestAuthSuccess {

    }

    /**
     * Holds the manager's list as it was at posting time; the objects in it can still be updated
     * in place by later snapshots.
     */
    public class NestDataChanged {

        public ArrayList<NestStructure> list;

        public NestDataChanged(ArrayList<NestStructure> list) {
            this.list = list;
        }
    }

    /**
     * Posted after a write fails with the message "blocked".
     */
    public class NestDataRateLimit {

    }
}
