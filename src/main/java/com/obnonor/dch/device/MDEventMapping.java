/*
 * Loads two JSON asset files describing which events and actions each module type supports, and
 * answers lookups against them. The constructor parses both files, keeps the per-section objects
 * and publishes itself as the shared instance. Most lookups walk a section by key path and turn
 * each key into an MDEvent whose text comes from a prefixed name lookup. The Ipcam "Camera" action
 * arrays are wrapped in MDGroupCameraActionEvent, whose groups are used to locate the action,
 * viewpoint and send-to entries inside a camera reactor array.
 */
package com.obnonor.dch.device;

import android.content.Context;
import android.content.res.AssetManager;

import com.obnonor.dch.device.ipcam.MDBaseIpcam;
import com.obnonor.dch.policy.MDPolicyCameraReactor;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cylatro.utils.ReflectionUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDEventMapping {
    private static final String TAG = "MDEventMapping";

    public static final String MODULE_TYPE_GENERAL = "General";

    public static final String MODULE_TYPE_IPCAM = "Ipcam";
    public static final String MODULE_TYPE_HOME = "Home";

    public static final String MODULE_TYPE_CAMERA = "Camera";

    public static final String SUB_MODULE_TYPE_CAMERA = "Camera Module";

    public static final String NOTIFIER_PRE_STRING = "policy_event_";
    public static final String REACTOR_PRE_STRING = "policy_action_";

    private static final String EVENT_FILE = "MDHEvent.json";
    private static final String ACTION_FILE = "MDHAction.json";

    /**
     * Set only by a constructor whose two files both parsed, so getInstance returns null before
     * that or after a failed load.
     */
    private static MDEventMapping sInstance;

    private JSONObject mActionGeneral;
    private JSONObject mEventHome;
    private JSONObject mEventIpcam;
    private JSONObject mActionHome;
    private JSONObject mActionIpcam;

    public static MDEventMapping getInstance() {
        return sInstance;
    }

    public MDEventMapping(Context context) {
        try {
            // Both files are read before any field is assigned, so a failure in either leaves all
            // sections null and sInstance unset.
            JSONObject eventDefinition = readMappingFile(context, EVENT_FILE);
            JSONObject actionDefinition = readMappingFile(context, ACTION_FILE);

            this.mEventIpcam = eventDefinition.optJSONObject(MODULE_TYPE_IPCAM);
            this.mEventHome = eventDefinition.optJSONObject(MODULE_TYPE_HOME);

            this.mActionGeneral = actionDefinition.optJSONObject(MODULE_TYPE_GENERAL);
            this.mActionIpcam = actionDefinition.optJSONObject(MODULE_TYPE_IPCAM);
            this.mActionHome = actionDefinition.optJSONObject(MODULE_TYPE_HOME);

            sInstance = this;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lines are joined with no separator, which JSON parsing tolerates because newlines are only
     * whitespace between tokens.
     */
    private static JSONObject readMappingFile(Context context, String fileName) throws JSONException, IOException {
        AssetManager am = context.getAssets();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(am.open(fileName)));

        String line;
        StringBuilder possibleSql = new StringBuilder();
        while ((line = bufferedReader.readLine()) != null) {
            possibleSql.append(line);
        }
        bufferedReader.close();

        return new JSONObject(possibleSql.toString());
    }

    /**
     * A null key path means the General section's own keys are listed directly.
     */
    public List<MDEvent> getGeneralActions() {
        return getEventOrActionMapping(mActionGeneral, false, null);
    }

    public String getGeneralActionDescription(String id) {
        String description = null;

        try {
            // getString throws for a missing id, which is caught, so an unknown id gives null.
            description = mActionGeneral.getString(id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return description;
    }

    /**
     * Chooses among four tables: the role picks events for notifiers and actions otherwise, and
     * the device class picks Ipcam or Home.
     */
    public boolean isModuleSupported(MDBaseDevice device, MDModule module) {
        JSONObject typeArray;

        // check for event enabled
        if (module.getRole() == MDModule.Role.Notifier) {
            // try to find the match type/subtype/[action/event] in the existing event mapping
            typeArray = (device instanceof MDBaseIpcam) ? mEventIpcam : mEventHome;
        } else
            typeArray = (device instanceof MDBaseIpcam) ? mActionIpcam : mActionHome;

        return detectModuleSupported(typeArray, module);
    }

    /**
     * A module counts as supported when its type is an object in the table and its subtype maps to
     * either an object or an array; any other shape or absent key gives false.
     */
    private boolean detectModuleSupported(JSONObject jsonStore, MDModule module) {
        boolean isSupported = false;

        if (jsonStore != null) {
            JSONObject typeObject = jsonStore.optJSONObject(module.getType());

            if (typeObject != null) {
                JSONObject subTypeObject = typeObject.optJSONObject(module.getSubType());
                JSONArray subTypeArray = typeObject.optJSONArray(module.getSubType());

                if (subTypeObject != null || subTypeArray != null)
                    isSupported = true;
            }
        }

        return isSupported;
    }

    /**
     * Returns null when the "Camera" object or the named array is absent, so callers chaining on
     * the result need that entry to exist.
     */
    public MDGroupCameraActionEvent getIpcamSubActions(String module) {

        MDGroupCameraActionEvent group = null;

        JSONObject ipcamActionArray = mActionIpcam.optJSONObject("Camera");

        if (ipcamActionArray != null) {
            JSONArray subModuleArray = ipcamActionArray.optJSONArray(module);

            if (subModuleArray != null)
                group = new MDGroupCameraActionEvent(subModuleArray, false);
        }

        return group;
    }

    public List<MDEvent> getIpcamEvents(String... key) {
        return getEventOrActionMapping(mEventIpcam, true, key);
    }

    /**
     * Each key descends one level, e.g. ("Camera", "Camera Module") reads
     * mapping["Camera"]["Camera Module"] and then lists that object's keys. A missing key, or a
     * final value that is not an object, throws and is caught, and the list comes back empty.
     */
    private List<MDEvent> getEventOrActionMapping(JSONObject mapping, boolean notifer, String... key) {
        List<MDEvent> events = new ArrayList<>();

        JSONObject subObject = mapping;

        try {
            if (key != null) {
                for (String _key : key) {
                    subObject = mapping.getJSONObject(_key);
                    mapping = subObject;
                }
            } else
                subObject = mapping;

            // now, retrieve the list of events within the module
            Iterator<String> iterator = subObject.keys();
            while (iterator.hasNext()) {
                String id = iterator.next();
                // The description may be null if the lookup finds no string for the prefixed id.
                String description = ReflectionUtil.getStringByName((notifer ? NOTIFIER_PRE_STRING : REACTOR_PRE_STRING) + id);
                MDEvent event = new MDEvent(id, description);
                events.add(event);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return events;
    }

    /**
     * Rebuilds the list on every call and returns an empty string, not null, when no id matches.
     */
    public String getEventIpcamDescription(String id, String... key) {
        List<MDEvent> group = getEventOrActionMapping(mEventIpcam, true, key);

        for (MDEvent pair : group) {
            if (pair.id.equals(id))
                return pair.description;
        }

        return "";
    }

    public String getActionIpcamDescription(String id) {
        MDGroupCameraActionEvent groupEvent = getIpcamSubActions(SUB_MODULE_TYPE_CAMERA);

        // Searches only groups 0 and 2 of the camera action array, the ones
        // MDGroupCameraActionEvent treats as camera actions.
        for (MDEvent pair : groupEvent.getCameraActionList()) {
            if (pair.id.equals(id))
                return pair.description;
        }

        return "";
    }

    /**
     * Parses the string as an array and picks three elements by matching their action_id against
     * the action, viewpoint and send-to groups. A parse failure yields null.
     */
    public MDPolicyCameraReactor getCameraReactorByString(String str) {
        MDPolicyCameraReactor reactor = null;
        try {
            JSONArray jsonCameraReactor = new JSONArray(str);

            JSONObject action = jsonCameraReactor.getJSONObject(getActionIndex(jsonCameraReactor));
            JSONObject viewPoint = jsonCameraReactor.getJSONObject(getViewPointIndex(jsonCameraReactor));
            JSONObject sendTo = jsonCameraReactor.getJSONObject(getSendToIndex(jsonCameraReactor));
            reactor = new MDPolicyCameraReactor(viewPoint, action, sendTo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return reactor;
    }

    public int getActionIndex(JSONArray cameraReactor) {
        return getActionIndexFromJson(cameraReactor, getIpcamSubActions(SUB_MODULE_TYPE_CAMERA).getCameraActionList());
    }

    public int getViewPointIndex(JSONArray cameraReactor) {
        return getActionIndexFromJson(cameraReactor, getIpcamSubActions(SUB_MODULE_TYPE_CAMERA).getViewpointList());
    }

    public int getSendToIndex(JSONArray cameraReactor) {
        return getActionIndexFromJson(cameraReactor, getIpcamSubActions(SUB_MODULE_TYPE_CAMERA).getSendToTargetList());
    }

    /**
     * Returns the first index whose action_id is in actionList, or 0 when none matches. For
     * example, with [{action_id:"a"},{action_id:"v"}] and a list holding "v", the scan sets
     * position 1 and done stops the outer loop. A non-object element is skipped through the caught
     * exception.
     */
    private int getActionIndexFromJson(JSONArray subActions, ArrayList<MDEvent> actionList) {
        int position = 0;
        boolean done = false;
        for (int i = 0; i < subActions.length() && !done; i++) {
            try {
                JSONObject action = subActions.getJSONObject(i);
                String actionId = action.optString("action_id");
                for (MDEvent pair : actionList) {
                    if (pair.id.equals(actionId)) {
                        position = i;
                        done = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return position;
    }
}
