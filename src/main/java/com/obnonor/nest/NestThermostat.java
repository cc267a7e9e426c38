/*
 * Holds the readable state of one thermostat, filled from a Firebase DataSnapshot, and forwards
 * changes to NestManager. updateFromDataSnapshot copies every key into fields, storing each
 * temperature in both Celsius and Fahrenheit, then posts a NestThermostatUpdate on the default
 * EventBus. The getters pick the unit from the reported scale. The high/low getters also switch
 * between the regular and away ranges, using the away mode passed in with the snapshot. Setters do
 * not change the local fields; they send the new value, in the thermostat's own unit, to
 * NestManager.
 */
package com.obnonor.nest;

import android.content.Context;

import com.drarano.mydlinkmyhome.R;
import com.firebase.client.DataSnapshot;
import com.obnonor.lib.utils.LogUtil;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class NestThermostat implements Serializable {

    public static final String KEY_DEVICES = "devices";
    public static final String KEY_THERMOTATES = "thermostats";

    private static final String KEY_NAME = "name";
    private static final String KEY_ONLINE = "is_online";
    private static final String KEY_TEMP_SCALE = "temperature_scale";

    private static final String KEY_AMBIENT_TEMP_C = "ambient_temperature_c";
    public static final String KEY_TARGET_TEMP_C = "target_temperature_c";
    public static final String KEY_TARGET_TEMP_HIGH_C = "target_temperature_high_c";
    public static final String KEY_TARGET_TEMP_LOW_C = "target_temperature_low_c";
    private static final String KEY_AWAY_TEMP_HIGH_C = "away_temperature_high_c";
    private static final String KEY_AWAY_TEMP_LOW_C = "away_temperature_low_c";
    private static final String KEY_AMBIENT_TEMP_F = "ambient_temperature_f";
    public static final String KEY_TARGET_TEMP_F = "target_temperature_f";
    public static final String KEY_TARGET_TEMP_HIGH_F = "target_temperature_high_f";
    public static final String KEY_TARGET_TEMP_LOW_F = "target_temperature_low_f";
    private static final String KEY_AWAY_TEMP_HIGH_F = "away_temperature_high_f";
    private static final String KEY_AWAY_TEMP_LOW_F = "away_temperature_low_f";

    public static final String KEY_HVAC_MODE = "hvac_mode";
    private static final String KEY_CAN_HEAT = "can_heat";
    private static final String KEY_CAN_COOL = "can_cool";
    private static final String KEY_HUMIDITY = "humidity";
    private static final String KEY_HAS_LEAF = "has_leaf";
    private static final String KEY_HAS_FAN = "has_fan";
    public static final String KEY_FAN_TIMER_ACTIVE = "fan_timer_active";
    private static final String KEY_SOFTWARE_VERSION = "software_version";
    private static final String KEY_LAST_CONNECTION = "last_connection";

    public enum HvacMode {
        HEAT("heat"),
        COOL("cool"),
        BOTH("heat-cool"),
        OFF("off");

        private String modeString;
        /**
         * Built once from every constant's string, so fromString is a map lookup.
         */
        private static final Map lookup = new HashMap();

        static {
            for (HvacMode m : HvacMode.values()) {
                lookup.put(m.getModeString(), m);
            }
        }

        HvacMode(String hvacMode) {
            this.modeString = hvacMode;
        }

        public String getModeString() {
            return modeString;
        }

        /**
         * Unmatched or null strings map to OFF, so an unrecognised mode in the snapshot reads as
         * off.
         */
        public static HvacMode fromString(String hvacMode) {
            HvacMode result = (HvacMode) lookup.get(hvacMode);
            if (result != null) {
                return result;
            } else {
                return OFF;
            }
        }
    }

    /**
     * The pattern takes 'Z' as a literal, not as a zone, so the time zone must be set to UTC
     * before parsing for the time to be read as UTC.
     */
    private static final DateFormat ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Display format for the last connection time in the device's default zone.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    public String id;
    public String name;
    public boolean online;
    private String structureId;
    /**
     * Copied from the structure at each update; the high/low getters switch on it, so they need at
     * least one update first.
     */
    public NestStructure.AwayMode awayMode;

    /**
     * Chooses which stored unit every getter and setter uses.
     */
    private boolean tempByCelsius;
    private double ambientTempByC;
    private double targetTempByC;
    private double targetTempHighByC;
    private double targetTempLowByC;
    private double awayTempHighByC;
    private double awayTempLowByC;
    /**
     * Fahrenheit values are whole numbers stored as long, while Celsius values are doubles.
     */
    private long ambientTempByF;
    private long targetTempByF;
    private long targetTempHighByF;
    private long targetTempLowByF;
    private long awayTempHighByF;
    private long awayTempLowByF;

    public HvacMode hvacMode;
    public boolean canHeat;
    public boolean canCool;
    public long humidity;
    public boolean hasLeaf;
    public boolean hasFan;
    public boolean fanTimerActive;
    public String version;
    private String lastConnection;

    /**
     * Only the ids are set; every other field keeps its default (null, false or 0) until
     * updateFromDataSnapshot runs.
     */
    public NestThermostat(String structureId, String thermostatId) {
        this.id = thermostatId;
        this.structureId = structureId;
    }

    /**
     * Every child must be present with the exact boxed type: Fahrenheit values and humidity as
     * Long, Celsius values as any Number, flags as Boolean. A missing child throws
     * NullPointerException on unboxing, and a wrong type throws ClassCastException. Either leaves
     * the fields partly updated and posts no event.
     */
    public void updateFromDataSnapshot(DataSnapshot snapshot, NestStructure.AwayMode awayMode) {
        this.awayMode = awayMode;

        name = (String) snapshot.child(KEY_NAME).getValue();
        online = (Boolean) snapshot.child(KEY_ONLINE).getValue();

        String scale = (String) snapshot.child(KEY_TEMP_SCALE).getValue();
        // A missing scale gives null here and throws NullPointerException; "c" or "F" both select
        // Fahrenheit.
        tempByCelsius = scale.equals("C");

        // Both units are kept so the getters can switch scale without converting.
        targetTempByF = ((Long) snapshot.child(KEY_TARGET_TEMP_F).getValue()).longValue();
        targetTempByC = ((Number) snapshot.child(KEY_TARGET_TEMP_C).getValue()).doubleValue();
        targetTempHighByF = ((Long) snapshot.child(KEY_TARGET_TEMP_HIGH_F).getValue()).longValue();
        targetTempHighByC = ((Number) snapshot.child(KEY_TARGET_TEMP_HIGH_C).getValue()).doubleValue();
        targetTempLowByF = ((Long) snapshot.child(KEY_TARGET_TEMP_LOW_F).getValue()).longValue();
        targetTempLowByC = ((Number) snapshot.child(KEY_TARGET_TEMP_LOW_C).getValue()).doubleValue();

        awayTempHighByF = ((Long) snapshot.child(KEY_AWAY_TEMP_HIGH_F).getValue()).longValue();
        awayTempHighByC = ((Number) snapshot.child(KEY_AWAY_TEMP_HIGH_C).getValue()).doubleValue();
        awayTempLowByF = ((Long) snapshot.child(KEY_AWAY_TEMP_LOW_F).getValue()).longValue();
        awayTempLowByC = ((Number) snapshot.child(KEY_AWAY_TEMP_LOW_C).getValue()).doubleValue();

        ambientTempByF = ((Long) snapshot.child(KEY_AMBIENT_TEMP_F).getValue()).longValue();
        ambientTempByC = ((Number) snapshot.child(KEY_AMBIENT_TEMP_C).getValue()).doubleValue();

        String hvac = (String) snapshot.child(KEY_HVAC_MODE).getValue();
        hvacMode = HvacMode.fromString(hvac);

        canCool = ((Boolean) snapshot.child(KEY_CAN_COOL).getValue()).booleanValue();
        canHeat = ((Boolean) snapshot.child(KEY_CAN_HEAT).getValue()).booleanValue();
        humidity = ((Long) snapshot.child(KEY_HUMIDITY).getValue()).longValue();
        hasLeaf = ((Boolean) snapshot.child(KEY_HAS_LEAF).getValue()).booleanValue();
        hasFan = ((Boolean) snapshot.child(KEY_HAS_FAN).getValue()).booleanValue();
        fanTimerActive = ((Boolean) snapshot.child(KEY_FAN_TIMER_ACTIVE).getValue()).booleanValue();

        version = (String) snapshot.child(KEY_SOFTWARE_VERSION).getValue();
        lastConnection = (String) snapshot.child(KEY_LAST_CONNECTION).getValue();
        LogUtil.d("lastConnection: " + lastConnection);
        // Formats the stored string at once, so a bad timestamp prints its stack trace during the
        // update but does not stop it.
        LogUtil.d("lastConnectionString: " + getLastConnectionString());

        // Posted last, so subscribers see every field of this update; the event carries this same
        // object, not a copy.
        EventBus.getDefault().post(new NestThermostatUpdate(this));
    }

    public double getAmbientTemperature() {
        // The Fahrenheit long is widened, so 68 becomes 68.0.
        return tempByCelsius ? ambientTempByC : (double) ambientTempByF;
    }

    public double getTargetTemperature() {
        return tempByCelsius ? targetTempByC : (double) targetTempByF;
    }

    // Away and auto-away use the away range instead of the regular target range
    public double getTargetTemperatureHigh() {
        double temp = 0;
        // UNKNOWN matches no case and returns 0; a null awayMode, before any update, throws
        // NullPointerException at the switch.
        switch (awayMode) {
            case HOME:
                temp = tempByCelsius ? targetTempHighByC : (double) targetTempHighByF;
                break;
            case AUTO:
            case AWAY:
                temp = tempByCelsius ? awayTempHighByC : (double) awayTempHighByF;
                break;
        }
        return temp;
    }

    public double getTargetTemperatureLow() {
        double temp = 0;
        // Same rules as the high getter: home uses the regular low target, away or auto-away uses
        // the away low, and UNKNOWN gives 0.
        switch (awayMode) {
            case HOME:
                temp = tempByCelsius ? targetTempLowByC : (double) targetTempLowByF;
                break;
            case AUTO:
            case AWAY:
                temp = tempByCelsius ? awayTempLowByC : (double) awayTempLowByF;
                break;
        }
        return temp;
    }

    public String getTemperatureScale(Context context) {
        // The unit label comes from the app's string resources, picked by the same flag the
        // getters use.
        return context.getString((tempByCelsius ? R.string.celsius_degree : R.string.fahrenheit_degree));
    }

    public String getLastConnectionString() {
        if (lastConnection != null) {
            try {
                // Example: a value ending in T10:20:30.000Z is parsed as UTC and, with a UTC+1
                // default zone, shown with the time 11:20:30.
                ISO8601.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = ISO8601.parse(lastConnection);
                DATE_FORMAT.setTimeZone(TimeZone.getDefault());
                return DATE_FORMAT.format(date);
            } catch (ParseException e) {
                // Text that doesn't match the pattern falls through to return the empty string, as
                // a null lastConnection does.
                e.printStackTrace();
            }
        }
        return "";
    }

    public void setHvacMode(HvacMode hvacMode) {
        // Only sends the request; hvacMode is assigned only in updateFromDataSnapshot.
        NestManager.getInstance().setThermostatHVACMode(this, hvacMode);
    }

    public void setFanTimerActive(boolean active) {
        NestManager.getInstance().setThermostatFanTimerActive(this, active);
    }

    public void setTargetTemperature(double temperature) {
        // The value must be in the thermostat's current scale; in Fahrenheit the cast drops the
        // fraction toward zero, so 71.9 is sent as 71.
        if (tempByCelsius) {
            NestManager.getInstance().setThermostatTargetTemperatureC(this, temperature);
        } else {
            NestManager.getInstance().setThermostatTargetTemperatureF(this, (long) temperature);
        }
    }

    public void setTargetTemperatureHigh(double temperature) {
        // Same unit rule as setTargetTemperature: Celsius passes the double, Fahrenheit truncates
        // to long.
        if (tempByCelsius) {
            NestManager.getInstance().setThermostatTargetTemperatureHighC(this, temperature);
        } else {
            NestManager.getInstance().setThermostatTargetTemperatureHighF(this, (long) temperature);
        }
    }

    public void setTargetTemperatureLow(double temperature) {
        // The low bound follows the same unit rule, and neither setter changes the local fields.
        if (tempByCelsius) {
            NestManager.getInstance().setThermostatTargetTemperatureLowC(this, temperature);
        } else {
            NestManager.getInstance().setThermostatTargetTemperatureLowF(this, (long) temperature);
        }
    }

    public boolean isCelsius() {
        return tempByCelsius;
    }

    /**
     * A non-static inner class, so each instance also holds a reference to the thermostat that
     * created it, the same object stored in its field.
     */
    public class NestThermostatUpdate {

        public NestThermostat thermostat;

        public NestThermostatUpdate(NestThermostat thermostat) {
            this.thermostat = thermostat;
        }
    }
}
