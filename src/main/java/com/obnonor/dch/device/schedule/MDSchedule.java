/*
 * Keeps a device's advanced and basic schedule lists and its selected schedule name in memory, and
 * reads and writes them through three HNAP actions. obtainSupportedDeviceActions must run first to
 * create the actions. After that, fetch, fetchAppend and update send all three actions together in
 * a multi-action, and the update*List methods send one action each. Every result comes back on the
 * EventBus to onEvent, which parses Get results into the local state and settles the deferred of
 * the matching request. For a virtual device, only the modules whose type is listed in
 * VD_MODULES_SELECT share the selected schedule; the schedules of other modules are kept per
 * module id.
 */
package com.obnonor.dch.device.schedule;

import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDActionHelper;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDHnapMapping;
import com.obnonor.dch.device.MDModule;
import com.obnonor.dch.device.MDVirtualDevice;
import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.lib.utils.LogUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONArrayList;
import org.json.JSONException;
import org.json.JSONObject;
import org.lanlato.utils.Deferred;
import org.lanlato.utils.Promise;

public class MDSchedule {
    private static final String TAG = "MDSchedule";

    // The HNAP naming conventions for the schedule actions
    private static final String ACTION_BASIC_SCHEDULE = "BasicSchedule";
    private static final String ACTION_SCHEDULE_SELECT = "ScheduleSelect";
    private static final String HNAP_MODULE_ID = "ModuleID";
    private static final String HNAP_SCHEDULE_NAME = "ScheduleName";
    private static final String HNAP_SCHEDULE_TYPE = "ScheduleType";

    // The selectable sensor modules for a virtual device
    // Ignore this list when mDevice is not a virtual device
    private static final String VD_MODULES_SELECT[] = {
        "Motion Sensor"
    };

    // The actions used to fetch and change the schedules
    private MDAction mMultiAction = null;
    /**
     * onEvent tells results apart by comparing event.action with these exact objects, so every
     * request has to be built from these same instances.
     */
    private MDAction act_AdvancedSchedule = null;
    private MDAction act_BasicSchedule = null;
    private MDAction act_ScheduleSelect = null;

    private MDDevice mDevice = null;
    private MDVirtualDevice mVD = null;

    // The modules of the virtual device whose type is selectable
    private List<MDModule> mVDSelectableModules = null;

    // The mapping from ModuleId to Schedule Name for the other modules
    // Ignore this list when mDevice is not a virtual device
    private Map<Integer, String> mAllModuleSchedules = null;

    // The selected schedule name
    private String mSelectedSchedule = "";

    /**
     * Each fetch or fetchAppend replaces this deferred. Only the schedule-select Get result
     * resolves it, while a failed or malformed list result can reject it.
     */
    private Deferred<MDSchedule> deferred_get = null;
    private Deferred<Boolean> deferred_set = null;

    /**
     * These are settled by the results of the single-action updates, and also by set results for
     * the same action that arrive from a combined update.
     */
    private Deferred<Boolean> deferred_setAdvanced = null;
    private Deferred<Boolean> deferred_setBasic = null;
    private Deferred<Boolean> deferred_setSelected = null;

    // The set results still awaited by a combined update before deferred_set resolves
    private int mPendingSets = 0;

    private List<MDAdvancedSchedule> mAdvancedScheduleList;
    private List<MDBasicSchedule> mBasicScheduleList;

    /**
     * With a plain device, mVD and mVDSelectableModules stay null, so parseScheduleSelect and
     * serializeScheduleSelect take the plain-device path, which covers all modules.
     */
    public MDSchedule(MDDevice device) {
        mDevice = device;
        mAdvancedScheduleList = new ArrayList<MDAdvancedSchedule>();
        mBasicScheduleList = new ArrayList<MDBasicSchedule>();
    }

    public MDSchedule(MDVirtualDevice device) {
        mVD = device;
        mDevice = mVD.getDevice();
        mVDSelectableModules = new ArrayList<MDModule>();
        // Select the modules from the supported VD modules => mVDSelectableModules
        for (MDModule mod: mVD.getModules()) {
            // A module is selectable only when its type equals a VD_MODULES_SELECT entry exactly,
            // including case.
            if (contains(VD_MODULES_SELECT, mod.getType())) {
                mVDSelectableModules.add(mod);
            }
        }
        mAdvancedScheduleList = new ArrayList<MDAdvancedSchedule>();
        mBasicScheduleList = new ArrayList<MDBasicSchedule>();
    }

    /**
     * Without this registration onEvent never receives the action results, and the promises
     * returned by fetch and update never settle. It is made with the first request, so a schedule
     * that never sends one is not held by the bus.
     */
    private void register() {
        // The check stops a second request from registering the same object again, which EventBus
        // rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    /**
     * Does a linear, case-sensitive search. The array entries must be non-null, because equals is
     * called on each one.
     */
    private boolean contains(String[] array, String key) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(key))
                return true;
        }
        return false;
    }

    /**
     * Must run before any fetch or update, since those add act_* to multi-actions and onEvent
     * matches on them. The multi-action built here is replaced by the next fetch or update.
     */
    public void obtainSupportedDeviceActions(MDHnapMapping mapping) {
        act_AdvancedSchedule = new AdvancedScheduleAction(mDevice);
        act_BasicSchedule = mapping.getDeviceAction(mDevice, ACTION_BASIC_SCHEDULE);
        act_ScheduleSelect = mapping.getDeviceAction(mDevice, ACTION_SCHEDULE_SELECT);

        mMultiAction = MDActionHelper.multiAction(mDevice);
        mMultiAction.addAction(act_AdvancedSchedule);
        mMultiAction.addAction(act_BasicSchedule);
        mMultiAction.addAction(act_ScheduleSelect);
    }

    /**
     * Adds the three actions to a multi-action the caller owns and later sends itself, so the
     * results still reach onEvent and settle the returned promise.
     */
    public Promise<MDSchedule> fetchAppend(MDAction multiAction, List<Map<String, Object>> extraList) {
        register();
        multiAction.addAction(act_AdvancedSchedule);
        multiAction.addAction(act_BasicSchedule);
        multiAction.addAction(act_ScheduleSelect);
        if (extraList != null) {
            // One null entry for each action added above keeps extraList at one entry per action,
            // in the same order that update uses for its payloads.
            extraList.add(null);
            extraList.add(null);
            extraList.add(null);
        }
        deferred_get = new Deferred<MDSchedule>();
        return deferred_get.promise();
    }

    public Promise<MDSchedule> fetch() {
        register();
        deferred_get = new Deferred<MDSchedule>();

        mMultiAction = MDActionHelper.multiAction(mDevice);
        mMultiAction.addAction(act_AdvancedSchedule);
        mMultiAction.addAction(act_BasicSchedule);
        mMultiAction.addAction(act_ScheduleSelect);
        // Sends the Get for all three actions as one request; each result then arrives on its own
        // in onEvent.
        mMultiAction.getNested(null);

        return deferred_get.promise();
    }

    /**
     * Sends the current local lists and selection as one request. The promise resolves only after
     * all three set results are OK, and it is rejected by the first one that fails.
     */
    public Promise<Boolean> update() {
        register();
        List<Object> extraList = new ArrayList<Object>();
        extraList.add(serializeAdvancedScheduleList());
        extraList.add(serializeBasicScheduleList());
        extraList.add(serializeScheduleSelect());

        mMultiAction = MDActionHelper.multiAction(mDevice);
        mMultiAction.addAction(act_AdvancedSchedule);
        mMultiAction.addAction(act_BasicSchedule);
        mMultiAction.addAction(act_ScheduleSelect);
        mMultiAction.setNested(extraList, null);

        // Each OK set result counts this down, so three OK results go 3, 2, 1, 0, and deferred_set
        // resolves on the third.
        mPendingSets = 3;
        deferred_set = new Deferred<Boolean>();
        return deferred_set.promise();
    }

    public Promise<Boolean> updateAdvancedScheduleList() {
        register();
        // set reports whether a request went out. Only this method checks that; the other two
        // single updates rely on onEvent alone.
        boolean sent = act_AdvancedSchedule.set(serializeAdvancedScheduleList(), null);
        deferred_setAdvanced = new Deferred<Boolean>();
        // No request went out (the list could not be serialized), so no result will settle it
        if (!sent)
            deferred_setAdvanced.reject(new Exception("Failed to send the advanced schedule list"), true);
        return deferred_setAdvanced.promise();
    }

    public Promise<Boolean> updateBasicScheduleList() {
        register();
        act_BasicSchedule.set(serializeBasicScheduleList(), null);
        deferred_setBasic = new Deferred<Boolean>();
        return deferred_setBasic.promise();
    }

    public Promise<Boolean> updateSelectedScheduleName() {
        register();
        act_ScheduleSelect.set(serializeScheduleSelect(), null);
        deferred_setSelected = new Deferred<Boolean>();
        return deferred_setSelected.promise();
    }

    public String getSelectedSchedule() {
        return mSelectedSchedule;
    }

    public void selectSchedule(String scheduleName) {
        // The name changes only locally until updateSelectedScheduleName or update sends it.
        mSelectedSchedule = scheduleName;
    }

    /**
     * Returns the live list, so changes made to it are what update sends. A fetch swaps in a new
     * list object, so a reference taken earlier goes stale.
     */
    public List<MDAdvancedSchedule> getAdvancedScheduleList() {
        return mAdvancedScheduleList;
    }

    public List<MDBasicSchedule> getBasicScheduleList() {
        return mBasicScheduleList;
    }

    public MDAdvancedSchedule createAdvancedSchedule() {
        if (mAdvancedScheduleList == null)
            throw new IllegalStateException("No advanced shedule list was fetched prior to this operation");

        // The new schedule starts with an empty name and is appended at the end, so its index
        // equals the list size before the call.
        MDAdvancedSchedule newSched = new MDAdvancedSchedule("");
        mAdvancedScheduleList.add(newSched);

        return newSched;
    }

    public MDBasicSchedule createBasicSchedule() {
        if (mBasicScheduleList == null)
            throw new IllegalStateException("No basic shedule list was fetched prior to this operation");

        MDBasicSchedule newSched = new MDBasicSchedule("");
        mBasicScheduleList.add(newSched);

        return newSched;
    }

    public MDAdvancedSchedule getAdvancedSchedule(int index) {
        if (mAdvancedScheduleList == null)
            throw new IllegalStateException("No advanced shedule list was fetched prior to this operation");

        // Without this catch, it will throw IndexOutOfBound exception
        try {
            // An index that is negative or not below the size gives null instead of an exception.
            return mAdvancedScheduleList.get(index);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public MDAdvancedSchedule getAdvancedSchedule(String name) {
        if (mAdvancedScheduleList == null)
            throw new IllegalStateException("No advanced shedule list was fetched prior to this operation");

        for (MDAdvancedSchedule sch: mAdvancedScheduleList) {
            // Returns the first exact, case-sensitive name match in list order.
            if (sch.getName().equals(name))
                return sch;
        }
        return null;
    }

    public int getAdvancedScheduleIndex(String name) {
        if (mAdvancedScheduleList == null)
            throw new IllegalStateException("No advanced shedule list was fetched prior to this operation");

        // i follows the list position, so the result can be passed to the index-based getters and
        // removers; -1 means no match.
        int i = 0;
        for (MDAdvancedSchedule sch: mAdvancedScheduleList) {
            if (sch.getName().equals(name))
                return i;
            i++;
        }
        return -1;
    }

    public int getBasicScheduleIndex(String name) {
        if (mBasicScheduleList == null)
            throw new IllegalStateException("No basic shedule list was fetched prior to this operation");

        int i = 0;
        for (MDBasicSchedule sch: mBasicScheduleList) {
            if (sch.getName().equals(name))
                return i;
            i++;
        }
        return -1;
    }

    public MDBasicSchedule getBasicSchedule(int index) {
        if (mBasicScheduleList == null)
            throw new IllegalStateException("No basic shedule list was fetched prior to this operation");

        // Without this catch, it will throw IndexOutOfBound exception
        try {
            return mBasicScheduleList.get(index);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public MDBasicSchedule getBasicSchedule(String name) {
        if (mBasicScheduleList == null)
            throw new IllegalStateException("No basic shedule list was fetched prior to this operation");

        for (MDBasicSchedule sch: mBasicScheduleList) {
            if (sch.getName().equals(name))
                return sch;
        }
        return null;
    }

    public boolean removeAdvancedSchedule(String name) {
        if (mAdvancedScheduleList == null)
            throw new IllegalStateException("No advanced shedule list was fetched prior to this operation");

        int i = 0;
        for (MDAdvancedSchedule sched: mAdvancedScheduleList) {
            if (sched.getName().equals(name)) {
                // Returning right after the removal keeps the for-each iterator from stepping over
                // the changed list, which would throw ConcurrentModificationException.
                mAdvancedScheduleList.remove(i);
                return true;
            }
            i++;
        }
        return false;
    }

    public boolean removeAdvancedSchedule(int index) {
        if (mBasicScheduleList == null)
            throw new IllegalStateException("No advanced shedule list was fetched prior to this operation");

        try {
            // List.remove returns the removed element, so this is also false when the stored
            // element was null.
            return (mAdvancedScheduleList.remove(index) != null);
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    public boolean removeBasicSchedule(String name) {
        if (mBasicScheduleList == null)
            throw new IllegalStateException("No basic shedule list was fetched prior to this operation");

        int i = 0;
        for (MDBasicSchedule sched: mBasicScheduleList) {
            if (sched.getName().equals(name)) {
                mBasicScheduleList.remove(i);
                return true;
            }
            i++;
        }
        return false;
    }

    public boolean removeBasicSchedule(int index) {
        if (mBasicScheduleList == null)
            throw new IllegalStateException("No basic shedule list was fetched prior to this operation");

        try {
            return (mBasicScheduleList.remove(index) != null);
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    /**
     * EventBus delivers every action result posted while this object is registered; results for
     * any other action match no branch and are ignored.
     */
    public void onEvent(MDAction.EventActionResult event) {

        if (event.action == act_AdvancedSchedule) {
            if (event.verb == MDHnap.Verb.Get) {
                if (event.result.status() == MDHnap.Result.Status.OK) {
                    try {
                        // A value that is not a JSON array fails here with ClassCastException,
                        // which is caught below and rejects the fetch.
                        JSONArrayList<JSONObject> hnapSchedules = new JSONArrayList<JSONObject>(event.value);
                        parseAdvancedScheduleList(hnapSchedules);
                    } catch (ClassCastException e) {
                        LogUtil.e(TAG, "Malformed advanced schedule list from the action result: " + e.getMessage());
                        deferred_get.reject(new Exception("Malformed advanced schedule list from the action result: " + e.getMessage()), true);
                    }
                } else {
                    deferred_get.reject(new Exception("Failed to receive advanced schedule list"), true);
                }

            } else {
                if (event.result.status() == MDHnap.Result.Status.OK) {
                	LogUtil.w("result ok");
                    // A combined update resolves deferred_set once all three set results succeeded,
                    // and each single update deferred as well.
                    if (deferred_set != null && --mPendingSets == 0)
                        deferred_set.resolve(true, true);
                    if (deferred_setAdvanced != null)
                        deferred_setAdvanced.resolve(true, true);
                } else {
                	LogUtil.w("result not ok");
                    // One failure rejects the combined update at once, without waiting for the
                    // other two set results.
                    if (deferred_set != null)
                        deferred_set.reject(new Exception("Failed to receive response after updating advanced schedule list"), true);
                    if (deferred_setAdvanced != null)
                        deferred_setAdvanced.reject(new Exception("Failed to receive response after updating advanced schedule list"), true);
                }
            }
        } else if (event.action == act_BasicSchedule) {
            if (event.verb == MDHnap.Verb.Get) {
                if (event.result.status() == MDHnap.Result.Status.OK) {
                    try {
                        JSONArrayList<JSONObject> hnapSchedules = new JSONArrayList<JSONObject>(event.value);
                        parseBasicScheduleList(hnapSchedules);
                    } catch (ClassCastException e) {
                        LogUtil.e(TAG, "Malformed basic schedule list from the action result: " + e.getMessage());
                        deferred_get.reject(new Exception("Malformed basic schedule list from the action result: " + e.getMessage()), true);
                    }
                } else {
                    deferred_get.reject(new Exception("Failed to receive basic schedule list"), true);
                }

            } else {
                if (event.result.status() == MDHnap.Result.Status.OK) {
                    if (deferred_set != null && --mPendingSets == 0)
                        deferred_set.resolve(true, true);
                    if (deferred_setBasic != null)
                        deferred_setBasic.resolve(true, true);
                } else {
                    if (deferred_set != null)
                        deferred_set.reject(new Exception("Failed to receive response after updating basic schedule list"), true);
                    if (deferred_setBasic != null)
                        deferred_setBasic.reject(new Exception("Failed to receive response after updating basic schedule list"), true);
                }
            }
        } else if (event.action == act_ScheduleSelect) {
            if (event.verb == MDHnap.Verb.Get) {
                if (event.result.status() == MDHnap.Result.Status.OK) {
                    try {
                        // A missing value leaves the selected schedule unchanged
                        if (event.value != null) {
                            JSONArray array = (JSONArray) event.value;
                            parseScheduleSelect(array);
                        }
                        // Resolves even when the value is null; in that case the previous
                        // selection is kept.
                        deferred_get.resolve(MDSchedule.this, true);
                    } catch (ClassCastException e) {
                        LogUtil.e(TAG, "Malformed selected schedule list from the action result: " + e.getMessage());
                        deferred_get.reject(new Exception("Malformed selected schedule list from the action result: " + e.getMessage()), true);
                    }
                } else {
                    deferred_get.reject(new Exception("Failed to receive selected schedule list"), true);
                }

            } else {
                if (event.result.status() == MDHnap.Result.Status.OK) {
                    if (deferred_set != null && --mPendingSets == 0)
                        deferred_set.resolve(true, true);
                    if (deferred_setSelected != null)
                        deferred_setSelected.resolve(true, true);
                } else {
                    if (deferred_set != null)
                        deferred_set.reject(new Exception("Failed to receive response after updating selected schedule list"), true);
                    if (deferred_setSelected != null)
                        deferred_setSelected.reject(new Exception("Failed to response after updating selected schedule list"), true);
                }
            }
        }
    }

    private void parseAdvancedScheduleList(JSONArrayList<JSONObject> hnapSchedules) {
        // A new list is built instead of clearing the old one, so references from
        // getAdvancedScheduleList taken before the fetch keep the old entries.
        mAdvancedScheduleList = new ArrayList<MDAdvancedSchedule>();
        for (JSONObject jobj: hnapSchedules) {
            MDAdvancedSchedule sched = MDAdvancedSchedule.fromHNAP(jobj);
            mAdvancedScheduleList.add(sched);
        }
    }

    private JSONArray serializeAdvancedScheduleList() {
        JSONArray result = new JSONArray();
        // An empty list is sent as one emptyHNAP entry, so the payload is never an empty array.
        if (mAdvancedScheduleList.size() == 0) {
            result.put(MDAdvancedSchedule.emptyHNAP());
        } else {
            for (MDAdvancedSchedule sched: mAdvancedScheduleList)
                result.put(sched.toHNAP());
        }
        return result;
    }

    private void parseBasicScheduleList(JSONArrayList<JSONObject> hnapSchedules) {
        mBasicScheduleList = new ArrayList<MDBasicSchedule>();
        for (JSONObject jobj: hnapSchedules) {
            MDBasicSchedule sched = MDBasicSchedule.fromHNAP(jobj);
            mBasicScheduleList.add(sched);
        }
    }

    private JSONArray serializeBasicScheduleList() {
        JSONArray result = new JSONArray();
        if (mBasicScheduleList.size() == 0) {
            result.put(MDBasicSchedule.emptyHNAP());
        } else {
            for (MDBasicSchedule sched: mBasicScheduleList)
                result.put(sched.toHNAP());
        }
        return result;
    }

    private void parseScheduleSelect(JSONArray array) {
        if (mVD != null) {
            mAllModuleSchedules = new HashMap<Integer, String>();
            JSONArrayList<JSONObject> list = new JSONArrayList<JSONObject>(array);
            for (JSONObject obj: list) {
                if (obj == null)
                    continue;
                // Entries without a ModuleID get -1 from optInt and are skipped.
                int moduleId = obj.optInt(HNAP_MODULE_ID, -1);
                if (moduleId == -1)
                    continue;
                String moduleSchedule = obj.optString(HNAP_SCHEDULE_NAME, null);
                // An empty object string counts as no schedule
                if (moduleSchedule == null || moduleSchedule.equals("{}"))
                    moduleSchedule = "";

                MDModule module = mDevice.getModule(moduleId);
                // When several selectable modules report a schedule, the last one in the array
                // sets mSelectedSchedule. Any module not found in mVDSelectableModules goes to the
                // map.
                if (mVDSelectableModules.contains(module)) {
                    // Only the selectable modules set the selected schedule
                    mSelectedSchedule = moduleSchedule;
                } else {
                    // Other modules are kept per module id
                    mAllModuleSchedules.put(moduleId, moduleSchedule);
                }
            }
        } else {
            // A plain device reads only the first entry, and a "{}" name there also counts as no
            // schedule. An empty or non-object first entry leaves the selection as it was.
            JSONObject obj = array.optJSONObject(0);
            if (obj != null) {
                mSelectedSchedule = obj.optString(HNAP_SCHEDULE_NAME, "");
                if (mSelectedSchedule.equals("{}"))
                    mSelectedSchedule = "";
            }
        }
    }

    private JSONArray serializeScheduleSelect() {
        JSONArray result = new JSONArray();

        List<MDModule> moduleList;
        if (mVD != null) {
            // For VD, only look these modules
            moduleList = mVDSelectableModules;
        } else {
            // For normal device, look all modules
            moduleList = mDevice.getModules();
        }

        // For example, a plain device with modules 1 and 2 and selection "Night" gives
        // [{ModuleID:1, ScheduleName:"Night", ScheduleType:true}, {ModuleID:2,
        // ScheduleName:"Night", ScheduleType:true}].
        for (MDModule module: moduleList) {
            int id = module.getId();
            JSONObject obj = new JSONObject();
            try {
                obj.put(HNAP_MODULE_ID, id);
                obj.put(HNAP_SCHEDULE_NAME, mSelectedSchedule);
                obj.put(HNAP_SCHEDULE_TYPE, true);
            } catch (JSONException e) {
                LogUtil.w(TAG, "Failed to serialize schedule select: " + e.getMessage());
            }
            // The object is appended even when a put failed, so the array keeps one entry per
            // module.
            result.put(obj);
        }

        return result;
    }
}
