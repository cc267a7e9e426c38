/*
 * Models a virtual module of a parent device. It groups some of the parent's modules, holds its
 * own actions and schedule, and takes its online state from the parent. Three factories build it
 * from a cloud record, a cached JSON object or an HNAP result. Each one resolves module ids
 * through the parent, points every found module back at this device, then creates the schedule and
 * updates the info. toCache writes the id, firmware region and module ids that fromCache reads
 * back. Renaming first reads the current wake-up interval and sends it back along with the new
 * name.
 */
package com.obnonor.dch.device;

import com.obnonor.dch.cloud.data.MDCloudDevice;
import com.obnonor.dch.device.schedule.MDSchedule;
import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.dch.hnap.MDHnapException;
import com.obnonor.dch.hnap.MDHnapProperty;
import com.obnonor.lib.utils.LogUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2x.serialization.SoapObject;
import org.lanlato.utils.Deferred;
import org.lanlato.utils.Promise;

public class MDVirtualDevice extends MDBaseDevice {
    private static final String TAG = "MDVirtualDevice";

    static final String JSON_ID = "json_id";
    private static final String JSON_MODULE_IDS = "json_module_ids";
    private static final String JSON_FIRMWARE_REGION = "json_firmware_region";

    private static final String HNAP_ID = "VirtualModuleID";
    /**
     * HNAP results are read under this key first, and under the lower-case variant below when it
     * is absent.
     */
    private static final String HNAP_MODULE_IDS = "ModuleID";
    private static final String HNAP_MODULE_IDS2 = "moduleID";
    private static final String HNAP_WAKEUP_PERIOD = "WakeUpInterval";
    private static final String HNAP_FIRMWARE_REGION = "FirmwareRegion";
    private static final String HNAP_NICK_NAME = "NickName";
    private static final String HNAP_MODEL_NAME = "ModelName";
    private static final String HNAP_HARDWARE_VERSION = "HardwareVersion";
    private static final String HNAP_FIRMWARE_VERSION = "FirmwareVersion";

    private MDDevice mParent = null;
    private int mID;
    private String mFirmwareRegion;
    /**
     * The list keeps module order and the map gives lookup by id. The factories always fill both
     * together.
     */
    private List<MDModule> mModules;
    private Map<Integer, MDModule> mModulesMap;
    /**
     * Actions follow the same list-plus-map pattern, keyed by action name.
     */
    private List<MDAction> mActions;
    private Map<String, MDAction> mActionsMap;
    private MDSchedule mSchedule;

    private MDVirtualDevice(MDCloudDevice.MDCloudDeviceVirtualModule cloudVM, MDDevice parent) {
        super(cloudVM);
        mParent= parent;
        mActions = new ArrayList<MDAction>();
        mActionsMap = new HashMap<String, MDAction>();
        mModules = new ArrayList<MDModule>();
        mModulesMap = new HashMap<Integer, MDModule>();
    }

    private MDVirtualDevice(JSONObject obj, MDDevice mother) {
        super(obj);
        mParent= mother;
        mActions = new ArrayList<MDAction>();
        mActionsMap = new HashMap<String, MDAction>();
        mModules = new ArrayList<MDModule>();
        mModulesMap = new HashMap<Integer, MDModule>();
    }

    /**
     * Dereferences mSchedule, which only the factories assign after construction, so this must not
     * run before a factory has finished setting it.
     */
    protected void obtainSupportedDeviceActions(MDHnapMapping mapping) {
        super.obtainSupportedDeviceActions(mapping);
        mSchedule.obtainSupportedDeviceActions(mapping);
    }

    static MDVirtualDevice fromCloud(MDCloudDevice.MDCloudDeviceVirtualModule cloudVM, MDDevice parent) {
        MDVirtualDevice device = new MDVirtualDevice(cloudVM, parent);
        device.mID = cloudVM.vm_id;
        // The cloud record supplies no region, so it is stored as an empty string rather than
        // null.
        device.mFirmwareRegion = "";
        if (cloudVM.module_id != null) {
            for (int i = 0; i < cloudVM.module_id.length; i++) {
                // Ids the parent does not know return null and are skipped.
                MDModule module = parent.getModule(cloudVM.module_id[i]);
                if (module != null) {
                    module.setVirtualDevice(device);
                    device.mModules.add(module);
                    device.mModulesMap.put(module.getId(), module);
                }
            }
        }
        device.mSchedule = new MDSchedule(device);
        // Runs after the modules and schedule are in place.
        device.getInfo().update();
        return device;
    }

    static MDVirtualDevice fromCache(JSONObject obj, MDDevice parent) {
        MDVirtualDevice device = new MDVirtualDevice(obj, parent);
        device.mID = obj.optInt(JSON_ID);
        device.mFirmwareRegion = obj.optString(JSON_FIRMWARE_REGION);
        JSONArray cachedModulesJSON = obj.optJSONArray(JSON_MODULE_IDS);
        if (cachedModulesJSON != null) {
            int numModules = cachedModulesJSON.length();
            for (int i = 0; i < numModules; i++) {
                // optInt reads back the numeric strings that toCache writes. Entries that cannot
                // be read become -1 and are then skipped as unknown ids.
                MDModule module = parent.getModule(cachedModulesJSON.optInt(i, -1));
                if (module != null) {
                    module.setVirtualDevice(device);
                    device.mModules.add(module);
                    device.mModulesMap.put(module.getId(), module);
                }
            }
        }
        device.mSchedule = new MDSchedule(device);
        device.getInfo().update();
        return device;
    }

    static MDVirtualDevice fromHNAP(JSONObject obj, MDDevice parent) {
        // Copies the model, nickname, hardware and firmware fields under json_* keys for the base
        // constructor. Missing fields become empty strings through optString.
        JSONObject moduleInfoObj = new JSONObject();
        try {
            moduleInfoObj.put("json_model", obj.optString(HNAP_MODEL_NAME));
            moduleInfoObj.put("json_nickname", obj.optString(HNAP_NICK_NAME));
            moduleInfoObj.put("json_hwversion", obj.optString(HNAP_HARDWARE_VERSION));
            moduleInfoObj.put("json_firmware_version", obj.optString(HNAP_FIRMWARE_VERSION));
        } catch (JSONException e) {
            LogUtil.w(TAG, "Failed to parse virtual device data from HNAP result: "
                    + e.getMessage());
        }

        MDVirtualDevice device = new MDVirtualDevice(moduleInfoObj, parent);
        device.mID = obj.optInt(HNAP_ID);
        device.mFirmwareRegion = obj.optString(HNAP_FIRMWARE_REGION);
        JSONArray moduleArr = obj.optJSONArray(HNAP_MODULE_IDS);
        // Falls back to the lower-case key when the first spelling is absent.
        if (moduleArr == null)
            moduleArr = obj.optJSONArray(HNAP_MODULE_IDS2);
        if (moduleArr != null) {
            int numModules = moduleArr.length();
            for (int i = 0; i < numModules; i++) {
                MDModule module = parent.getModule(moduleArr.optInt(i, -1));
                if (module != null) {
                    module.setVirtualDevice(device);
                    device.mModules.add(module);
                    device.mModulesMap.put(module.getId(), module);
                }
            }
        }
        device.mSchedule = new MDSchedule(device);
        device.getInfo().update();
        return device;
    }

    JSONObject toCache() {
        JSONObject obj = new JSONObject();
        super.cache(obj);
        try {
            obj.put(JSON_ID, mID);
            obj.put(JSON_FIRMWARE_REGION, mFirmwareRegion);
            JSONArray moduleArr = new JSONArray();
            for (MDModule module : mModules) {
                // Ids are written as strings; fromCache converts them back with optInt.
                moduleArr.put(Integer.toString(module.getId()));
            }
            obj.put(JSON_MODULE_IDS, moduleArr);
        } catch (JSONException e) {
            LogUtil.w(TAG, "Failed to serialize virtual device parameter: "
                    + e.getMessage());
        }
        return obj;
    }

    void addAction(MDAction action) {
        // A repeated action name is ignored, so the first action added under a name is the one
        // kept.
        if (!mActionsMap.containsKey(action.getName())) {
            mActions.add(action);
            mActionsMap.put(action.getName(), action);
        }
    }



    public MDDevice getDevice() {
        return mParent;
    }

    public int getId() {
        return mID;
    }

    public String getFirmwareRegion(){
        return mFirmwareRegion;
    }

    @Override
    public List<MDAction> getActions() {
        return mActions;
    }

    @Override
    public MDAction getAction(String actionName) {
        return mActionsMap.get(actionName);
    }

    @Override
    public int numActions() {
        return mActions.size();
    }

    @Override
    public List<MDModule> getModules() {
        return mModules;
    }

    @Override
    public MDModule getModule(int id) {
        return mModulesMap.get(id);
    }

    @Override
    public int numModules() {
        return mModules.size();
    }

    @Override
    public boolean isOnline() {
        // Online only when the parent is online and this device's own flag is set.
        return getDevice().isOnline() ? mIsOnline : false;
    }

    @Override
    public void setOnline(boolean flag) {
        super.setOnline(flag);
        // The status event is built for the parent device, not for this virtual device.
        EventBus.getDefault().post(getDevice().new EventStatusChanged(mParent));
    }

    @Override
    public String getTimezone() {
        return mParent.getTimezone();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof MDVirtualDevice) {
            MDVirtualDevice vd = (MDVirtualDevice) o;
            // Two virtual devices match when the parent device ids are equal and non-null and the
            // virtual ids are equal. Any other case falls back to the base comparison.
            if (vd.getDevice().getDeviceID() != null && vd.getDevice().getDeviceID().equals(getDevice().getDeviceID()) &&
                vd.getId() == getId()) {
                return true;
            }
        }
        return super.equals(o);
    }



    @Override
    protected boolean onCloud() {
        // Counts as on the cloud exactly when the parent has a device id.
        return getDevice().getDeviceID() != null;
    }

    @Override
    protected Promise<Boolean> hnapSetName(final String name) {
        final Deferred<Boolean> defer = new Deferred<Boolean>();
        //first fetch the virtual module to keep its wake up interval
        MDHnap getHnapCmd;
        try {
            getHnapCmd = MDHnap.build(getDevice(), "GetVirtualModule");
            getHnapCmd.addProperty(new MDHnapProperty(HNAP_ID,
                    MDProperty.Type.INT, mID));
            getHnapCmd.setDebug(true);
            sendHnap(getHnapCmd).done(new Promise.Done<MDHnap>(){
                @Override
                public void onDone(MDHnap result) {
                    String wakeUpInterval = "";
                    // Assumes the response nests VirtualModuleList, then VirtualModule, then
                    // WakeUpInterval.
                    SoapObject vModuleList = (SoapObject)result.getProperty("VirtualModuleList");
                    SoapObject vModule = (SoapObject)vModuleList.getProperty("VirtualModule");
                    wakeUpInterval = vModule.getProperty(HNAP_WAKEUP_PERIOD).toString();
                    try {
                        MDHnap setHnapCmd = MDHnap.build(getDevice(), "SetVirtualModule");
                        setHnapCmd.addProperty(new MDHnapProperty(HNAP_ID,
                                MDProperty.Type.INT, mID));
                        setHnapCmd.addProperty(new MDHnapProperty(HNAP_NICK_NAME,
                                MDProperty.Type.STRING, name));
                        setHnapCmd.addProperty(new MDHnapProperty(HNAP_WAKEUP_PERIOD,
                                MDProperty.Type.STRING, wakeUpInterval));
                        setHnapCmd.setDebug(true);
                        // sendBooleanHnap settles defer with the set result; a failure to build
                        // either command rejects defer instead.
                        sendBooleanHnap(setHnapCmd, defer);
                    } catch (MDHnapException e) {
                        defer.reject(e);
                    }
                }
            }).fail(new TransparentFail(defer));
        } catch (MDHnapException e) {
            defer.reject(e);
        }
        return defer.promise();
    }

    @Override
    public Promise<Boolean> setTimezone(String tz){
        Deferred<Boolean> defer = new Deferred<Boolean>();
        // Stored only locally: no HNAP request is sent, and the promise resolves with true at
        // once.
        mTimezone = tz;
        defer.resolve(true);
        return defer.promise();
    }

    @Override
    public MDSchedule getSchedule() {
        return mSchedule;
    }
}
