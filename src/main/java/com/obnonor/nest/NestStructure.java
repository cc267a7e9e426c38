/*
 * Mirrors one structure node from a Firebase DataSnapshot: its name, its away mode and the ids of
 * its thermostats, each wrapped in a NestThermostat. The constructor reads the structure id, then
 * runs the same refresh path used for later snapshots. That refresh keeps existing thermostat
 * objects by id, so their loaded data survives it. Away-mode changes are not written here but
 * handed to NestManager.
 */
package com.obnonor.nest;

import com.firebase.client.DataSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NestStructure {

    public static final String KEY_STRUCTURE = "structures";
    public static final String KEY_STRUCTURE_ID = "structure_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_THERMOTATES = "thermostats";
    public static final String KEY_AWAY = "away";

    public enum AwayMode {
        HOME("home"),
        AWAY("away"),
        AUTO("auto-away"),
        UNKNOWN("unknown");

        private String modeString;

        /**
         * Filled once from every constant's mode string, so fromString is a single map lookup.
         */
        private static final Map lookup = new HashMap();

        static {
            for (AwayMode m : AwayMode.values()) {
                lookup.put(m.getModeString(), m);
            }
        }

        AwayMode(String away) {
            this.modeString = away;
        }

        public String getModeString() {
            return modeString;
        }

        /**
         * Any string not in the map, including null, yields UNKNOWN rather than throwing.
         */
        public static AwayMode fromString(String away) {
            AwayMode result = (AwayMode) lookup.get(away);
            if (result != null) {
                return result;
            } else {
                return UNKNOWN;
            }
        }
    }

    public String id;
    public String name;
    public AwayMode awayMode;
    public ArrayList<NestThermostat> thermostats = new ArrayList<NestThermostat>();

    public NestStructure(DataSnapshot snapshot) {
        // The id must be set before the refresh, because every thermostat created there is given
        // this.id as its structure id.
        id = (String) snapshot.child(KEY_STRUCTURE_ID).getValue();
        updateFromDataSnapshot(snapshot);
    }

    public void updateFromDataSnapshot(DataSnapshot snapshot) {
        name = (String) snapshot.child(KEY_NAME).getValue();
        String away = (String) snapshot.child(KEY_AWAY).getValue();
        awayMode = AwayMode.fromString(away);

        if (thermostats.size() > 0) {
            // Keep already known thermostat objects, create new ones only for unknown ids
            ArrayList<NestThermostat> newList = new ArrayList<NestThermostat>();
            DataSnapshot t = snapshot.child(KEY_THERMOTATES);
            for (DataSnapshot ts : t.getChildren()) {
                String id = (String) ts.getValue();
                boolean newThermostat = true;
                for (NestThermostat nt : thermostats) {
                    if (nt.id.equals(id)) {
                        newList.add(nt);
                        newThermostat = false;
                        break;
                    }
                }
                if (newThermostat) {
                    NestThermostat nt = new NestThermostat(this.id, id);
                    newList.add(nt);
                }
            }
            // Replacing the list drops every held thermostat whose id no longer appears in the
            // snapshot, and the new order follows the snapshot's children.
            thermostats = newList;
        } else {
            DataSnapshot t = snapshot.child(KEY_THERMOTATES);
            for (DataSnapshot ts : t.getChildren()) {
                String id = (String) ts.getValue();
                // Each child value is a thermostat id; new objects hold only their ids until their
                // own updateFromDataSnapshot fills the rest.
                NestThermostat nt = new NestThermostat(this.id, id);
                thermostats.add(nt);
            }
        }
    }

    public void setAwayMode(AwayMode awayMode) {
        // awayMode is only ever assigned in updateFromDataSnapshot, so this call leaves it as it
        // is.
        NestManager.getInstance().setStructureAwayMode(this, awayMode);
    }
}
