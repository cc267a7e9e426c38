/*
 * Models one networked device and walks it through a status state machine: changeStatus posts an
 * event and runs the step for the new status, so OFFLINE leads to LOGGING_IN (local devices only),
 * then PREPARING, then READY. In PREPARING, actions are resolved from the HNAP mapping and a
 * combined capabilities action is run. Its results return as EventBus events and are parsed into
 * module, virtual device and SOAP action lists; parsing the SOAP list completes READY. On READY,
 * cloud devices write their capabilities and action cache into a JSON object in the shared cache,
 * which updateFromCache reads back on the next init to skip the query. The remaining methods each
 * build HNAP commands and return a promise for the reply.
 */
package com.obnonor.dch.device;

import com.obnonor.dch.MDCache;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.cloud.data.MDCloudDevice;
import com.obnonor.dch.device.auth.MDAuth;
import com.obnonor.dch.device.ipcam.MDBaseIpcam;
import com.obnonor.dch.device.migrate.MDLegacyDevice;
import com.obnonor.dch.device.schedule.MDSchedule;
import com.obnonor.dch.device.sitesurvey.APClientAction;
import com.obnonor.dch.device.sitesurvey.SiteSurveyAction;
import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.dch.hnap.MDHnapException;
import com.obnonor.dch.hnap.MDHnapLogin;
import com.obnonor.dch.hnap.MDHnapProperty;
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

/**
 * Overrides the base class hooks for modules, actions, online state, equality and timezone, and
 * adds the HNAP calls for binding, virtual AP, WPS and registration.
 */
public class MDDevice extends MDBaseDevice {

    private static final String TAG = "MDDevice";

    // Actions
    private static final String ACTION_DISPLAY_NAME = "DeviceName";
    /**
     * Action names that are looked up through the mapping's getDeviceAction; the virtual device
     * list name is also compared against result events by name.
     */
    private static final String ACTION_SOAP_ACTIONS_LIST = "SoapActionList";
    private static final String ACTION_ACTION_LIST = "ActionSupportList";
    private static final String ACTION_EVENT_LIST = "EventSupportList";
    private static final String ACTION_MODULE_LIST = "ModuleList";
    private static final String ACTION_VIRTUAL_DEVICE_LIST = "VirtualDeviceList";
    private static final String ACTION_DEVICE_CAPABILITIES = "DeviceCapabilities";
    // MDDevice properties
    private static final String JSON_CACHE = "json_cache";
    private static final String JSON_MODULES = "json_modules";
    private static final String JSON_VIRTUAL_DEVICES = "json_virtual_devices";
    private static final String JSON_SOAP_ACTIONS = "json_soap_actions";
    /**
     * Set only by the node constructor, so it stays null for devices built from a cloud record.
     */
    protected MDNode mNode;
    // Status
    private Status mStatus = Status.OFFLINE;
    // Device capabilities
    private List<MDVirtualDevice> mVirtualDevices = null;
    /**
     * Kept in step with mVirtualDevices and keyed by virtual device id; fromCloud and
     * parseVirtualDeviceList rebuild both together.
     */
    private Map<Integer, MDVirtualDevice> mVirtualDevicesMap = null;
    private List<MDModule> mModules = null;
    private Map<Integer, MDModule> mModulesMap = null;
    /**
     * Filled either from the device's SOAP action list result or from the cache, and written back
     * by cache() as JSON_SOAP_ACTIONS.
     */
    private JSONArrayList<Object> mSoapActionList = null;
    // Device connecting actions
    private MDAction act_deviceCapabilities = null;
    /**
     * The action fields are compared by identity in processDeviceActionsResults, so they must be
     * the same objects the mapping returned in obtainSupportedDeviceActions.
     */
    private MDAction act_soapActionList = null;
    private MDAction act_moduleList = null;
    private MDAction act_displayName = null;
    private MDAction act_virtualDeviceList = null;
    /**
     * Replaced wholesale when updateFromCache finds a JSON_CACHE object, and serialized by each
     * call to cache().
     */
    MDPropertyCache actionCache;
    // Caching properties
    private JSONObject mCachedDevice = null;

    //  Authentication token
    private MDAuth mAuth = null;

    /**
     * Set only when updateFromCache restores cached capabilities; while false,
     * getDeviceCapabilities always queries a cloud device.
     */
    private boolean mIsLoadedFromCache = false;

    private MDSchedule mSchedule = null;

    // If the device is managed locally, not from the cloud.
    protected boolean mIsLocalDevice = false;
    /**
     * True means the capability arrays in mCachedDevice are current, so cache() skips rewriting
     * them. updateFromCloud, updateFromCache, READY and removeDevice reset it to force a rewrite.
     */
    private boolean mHasCachedCapabilities = true;
    /**
     * Guards the EventBus register in init and the unregister in disconnect, so each runs at most
     * once per registration.
     */
    private boolean mIsEventBusRegistered = false;
    /**
     * Set on the first READY and never cleared here; setOnline uses it to go straight back to
     * READY without preparing again.
     */
    private boolean mWasReady = false;
    /**
     * Ordered action list with a name index; addAction keeps them in step and ignores a second
     * action of the same name.
     */
    private List<MDAction> mActions;
    private Map<String, MDAction> mActionsMap;

    /**
     * The collections are created before fromCloud runs, because fromCloud clears them and would
     * otherwise meet null fields.
     */
    public MDDevice(MDCloudDevice cloudDevice) {
        super(cloudDevice);

        mSchedule = new MDSchedule(this);
        actionCache = new MDPropertyCache(this);

        mVirtualDevices = new ArrayList<MDVirtualDevice>();
        mVirtualDevicesMap = new HashMap<Integer, MDVirtualDevice>();
        mActions = new ArrayList<>();
        mActionsMap = new HashMap<>();
        mModules = new ArrayList<>();
        mModulesMap = new HashMap<>();

        fromCloud(cloudDevice);
    }

    /**
     * Local devices start with empty module and virtual device lists; they are filled only from
     * HNAP results once the device is preparing.
     */
    public MDDevice(MDNode node) {
        super(node);

        mNode = node;
        // Marks the device as managed locally: init begins with a login, and cache() and
        // updateFromCache do nothing for it.
        mIsLocalDevice = true;

        actionCache = new MDPropertyCache(this);

        mSchedule = new MDSchedule(this);
        mVirtualDevices = new ArrayList<>();
        mVirtualDevicesMap = new HashMap<>();
        mActions = new ArrayList<>();
        mActionsMap = new HashMap<>();
        mModules = new ArrayList<>();
        mModulesMap = new HashMap<>();
    }

    // Initialize device from cloud
    public static MDDevice init(MDCloudDevice cloudDevice) {
        // Chooses the subclass for a cloud record: camera records go to MDBaseIpcam, other records
        // that report isMydlink go to MDLegacyDevice, and everything else is a plain MDDevice.
        if (cloudDevice.isMydlink()) {
            if (cloudDevice.isIpcam())
                return MDBaseIpcam.init(cloudDevice);

            return MDLegacyDevice.init(cloudDevice);
        }

        return new MDDevice(cloudDevice);
    }

    /**
     * Same dispatch for a local node, with the camera check first and the legacy check second.
     */
    public static MDDevice init(MDNode node) {
        if (node.isIpcam()) {
            return MDBaseIpcam.init(node);
        } else if (node.isLegacy()) {
            return MDLegacyDevice.init(node);
        } else {
            return new MDDevice(node);
        }
    }

    /**
     * Rebuilds modules and virtual devices from the cloud record. The lists are cleared in place,
     * so a list handed out earlier by getModules or getDevices is emptied and refilled. A null
     * module_info or virtual_module leaves that collection empty.
     */
    private void fromCloud(MDCloudDevice cloudDevice) {
        // Update module info
        mModules.clear();
        mModulesMap.clear();
        if (cloudDevice.module_info != null) {
            for (MDCloudDevice.MDCloudDeviceModule cloudModule : cloudDevice.module_info) {
                MDModule module = MDModule.fromCloud(cloudModule, this);
                mModules.add(module);
                mModulesMap.put(module.getId(), module);
            }
        }

        // Update virtual module info
        mVirtualDevices.clear();
        mVirtualDevicesMap.clear();
        if (cloudDevice.virtual_module != null) {
            for (MDCloudDevice.MDCloudDeviceVirtualModule cloudVM : cloudDevice.virtual_module) {
                MDVirtualDevice vd = MDVirtualDevice.fromCloud(cloudVM, this);
                mVirtualDevices.add(vd);
                mVirtualDevicesMap.put(vd.getId(), vd);
                // Each virtual device resolves its own actions against whatever mapping the
                // manager currently holds.
                vd.obtainSupportedDeviceActions(MDManager.getInstance().getHnapMapping());
            }
        }
    }

    @Override
    public void updateFromCloud(MDCloudDevice cloudDevice) {
        // Cleared before refreshing, so the next cache() call writes the new modules and virtual
        // devices.
        mHasCachedCapabilities = false;
        super.updateFromCloud(cloudDevice);

        // Update device information...
        // TODO: REmove this redundant / duplicate code
        fromCloud(cloudDevice);

        // Notify UI content changed...
        EventBus.getDefault().post(new EventDeviceUpdated(this));
    }

    /**
     * Restores capabilities for a cloud device only when a cached entry exists and neither check
     * reports a change. For example, matching firmware plus the same virtual device ids means the
     * cached SOAP list and action cache are used, and the later query is skipped.
     */
    protected void updateFromCache() {
        // Reset the cache flag as a precaution
        mHasCachedCapabilities = false;
        // Gather all the cached capabilities (if needed)
        MDCache cache = MDManager.getInstance().getCache();
        // May be null when nothing has been cached for this device yet; cache() then creates and
        // registers the object.
        mCachedDevice = cache.getDevice(this);
        // Check firmware version, if different, obtain new capabilities
        if (!mIsLocalDevice && !checkFirmwareUpdated() && !checkVirtualDevicesUpdated() && mCachedDevice != null) {

            LogUtil.i(TAG, "Updating device " + getDisplayName() + " from cache...");
            // Cached capabilities available, fill them in
            super.updateFromCache(mCachedDevice);
            // The mapping is reached through a promise because it may not be loaded yet; the
            // supported actions and custom actions are added only once it resolves.
            JSONArray cachedSoapActionList = mCachedDevice.optJSONArray(JSON_SOAP_ACTIONS);
            if (cachedSoapActionList != null) {
                mSoapActionList = new JSONArrayList<>(cachedSoapActionList);
                (MDManager.getInstance().getHnapMappingPromise()).done(new Promise.Done<MDHnapMapping>() {

                    @Override
                    public void onDone(MDHnapMapping mapping) {
                        mapping.getSupportedModuleActions(MDDevice.this, mSoapActionList);
                        LogUtil.d(TAG, "Got supported actions");
                        // Cloud devices get their custom actions here or in parseSOAPActionList,
                        // because obtainSupportedDeviceActions adds them only for local devices.
                        addCustomActions();
                    }
                }).fail(new Promise.Fail() {
                    @Override
                    public void onFail(Exception e) {
                        LogUtil.e(TAG, "SHOULD NOT HAPPEN");
                    }
                });
            }

            // Restore the preloaded cache
            JSONObject actionCacheJSON = mCachedDevice.optJSONObject(JSON_CACHE);
            // Restores the stored action results so getCached values are available before any new
            // query.
            if (actionCacheJSON != null)
                actionCache = new MDPropertyCache(this, mCachedDevice.optJSONObject(JSON_CACHE));

            // With this set, getDeviceCapabilities can move a cloud device straight to READY when
            // the checks still pass.
            mIsLoadedFromCache = true;
        }
    }

    /**
     * *************************************************************************************************************
     * Status
     * **************************************************************************************************************
     */
    public Status status() {
        return mStatus;
    }

    /**
     * Does nothing when the status is unchanged, so repeated calls do not rerun login or
     * preparation. The event is posted before onStatusChanged runs, so a nested change inside it
     * posts its own event afterwards.
     */
    protected void changeStatus(Status status) {
        if (status != mStatus) {
            mStatus = status;

            LogUtil.d(TAG, "CHANGING status of device \"" + this + "\" status: " + status);
            EventBus.getDefault().post(new EventStatusChanged(this));
            onStatusChanged(status);
        }
    }

    /**
     * Switches on mStatus, which changeStatus has already set to the argument. OFFLINE and ERROR
     * start no follow-up step.
     */
    private void onStatusChanged(Status status) {
        // Start the action corresponding to the new status
        switch (mStatus) {
            // Start logging in
            case LOGGING_IN:
                // Try to connect to the device
                connect();
                break;
            // Start the preparing
            case PREPARING:
                // Obtain the supported device actions
                obtainSupportedDeviceActions();
                // Run the capability actions (deferred until the HNAP mapping is available)
                if (act_deviceCapabilities != null)
                    getDeviceCapabilities();
                break;
            // Successfully prepared the device
            case READY:
                // Clearing the flag before cache() makes the first READY write the full capability
                // arrays, not just the action cache.
                mHasCachedCapabilities = false;
                mWasReady = true;
                cache();
                break;

        }
    }

    /**
     * Forcing OFFLINE first ensures that the later change to LOGGING_IN or PREPARING differs from
     * the current status and therefore triggers its step. If the device is not online, it stays
     * OFFLINE.
     */
    public void init() {

        LogUtil.i(TAG, "INIT device: " + getDisplayName());
        // Make sure it starts in a known state
        changeStatus(Status.OFFLINE);
        // Only if already online
        if (mIsOnline) {
            // Register for events
            if (!mIsEventBusRegistered) {
                // Registration is needed to receive the EventActionResult events that carry
                // capability query results to onEvent.
                EventBus.getDefault().register(this);
                mIsEventBusRegistered = true;
            }

            // TODO: Load the capabilities from cache (if available), or from JSON (Cache should be prioritized)
            updateFromCache();

            // For local device just start with connecting
            if (mIsLocalDevice)
                changeStatus(Status.LOGGING_IN);
                // For cloud device start with preparing
            else
                changeStatus(Status.PREPARING);
        }
    }

    /**
     * *************************************************************************************************************
     * MDDevice connecting
     * **************************************************************************************************************
     */
    private void connect() {
        // Logs in only when the credentials hold a username and password; otherwise the device
        // goes straight to PREPARING. A login failure moves it to ERROR. A build exception is only
        // logged, which leaves the status at LOGGING_IN.
        if (getCredentials().hasUsernamePassword()) {
            try {
                MDHnapLogin.login(this, new MDHnapLogin.Callback() {
                    @Override
                    public void loginSuccess() {
                        changeStatus(Status.PREPARING);
                    }

                    @Override
                    public void loginFail(String msg) {
                        changeStatus(Status.ERROR);
                    }
                });
            } catch (MDHnapException e) {
                LogUtil.e(TAG, "Failed to login on null device");
            }
        } else
            changeStatus(Status.PREPARING);
    }

    /**
     * Undoes the EventBus registration made in init and clears the guard so a later init can
     * register again.
     */
    private void disconnect() {
        if (mIsEventBusRegistered) {
            EventBus.getDefault().unregister(this);
            mIsEventBusRegistered = false;
        }
    }

    /**
     * Returns null for local devices or before READY, so nothing partial is stored. On the first
     * call the object is created and registered with the shared cache; later calls update that
     * same object in place.
     */
    JSONObject cache() {
        // This is only done for the cloud devices
        if (mIsLocalDevice || mStatus != Status.READY) {
            return null;
        }

        // Make sure this is used only after the device is ready
        if (mCachedDevice == null) {
            mCachedDevice = new JSONObject();
            MDManager.getInstance().getCache().setDevice(this, mCachedDevice);
        }

        // Serialize base device parameters
        super.cache(mCachedDevice);

        try {
            // The action cache is written on every call; the capability arrays below are written
            // only while mHasCachedCapabilities is false.
            mCachedDevice.put(JSON_CACHE, actionCache.serialize());

            // Iff the device did not have the capabilities cached yet store them as well
            if (!mHasCachedCapabilities) {
                // Null or empty collections are written as empty arrays, so on restore the key is
                // present and checkVirtualDevicesUpdated compares against zero entries.
                JSONArray modulesArr = new JSONArray();
                if (mModules != null) {
                    for (MDModule module : mModules) {
                        modulesArr.put(module.toCache());
                    }
                }
                mCachedDevice.put(JSON_MODULES, modulesArr);

                JSONArray virtualDevicesArr = new JSONArray();
                if (mVirtualDevices != null) {
                    for (MDVirtualDevice vd : mVirtualDevices) {
                        virtualDevicesArr.put(vd.toCache());
                    }
                }
                mCachedDevice.put(JSON_VIRTUAL_DEVICES, virtualDevicesArr);

                mCachedDevice.put(JSON_SOAP_ACTIONS, mSoapActionList != null ? mSoapActionList.toJSONArray() : new JSONArray());
                // Set only after all three arrays are stored; a JSONException before this point
                // leaves it false, so the next call tries again.
                mHasCachedCapabilities = true;
            }
        } catch (JSONException e) {
            LogUtil.w(TAG, "Failed to serialize device property: " + e.getMessage());
        }

        return mCachedDevice;
    }

    /**
     * EventBus delivers every action result to every registered device, so the handler must filter
     * out results that belong to other devices.
     */
    @SuppressWarnings("unused")
    public void onEvent(MDAction.EventActionResult event) {
        processDeviceActionsResults(event);
    }

    /**
     * *************************************************************************************************************
     * Device actions
     * **************************************************************************************************************
     */
    private void addCustomActions() {
        // Adds the site survey and AP client actions directly to both collections, without the
        // duplicate-name check that addAction applies.
        SiteSurveyAction siteSurvey = new SiteSurveyAction(MDDevice.this);
        mActions.add(siteSurvey);
        mActionsMap.put(siteSurvey.getName(), siteSurvey);

        APClientAction apClient = new APClientAction(MDDevice.this);
        mActions.add(apClient);
        mActionsMap.put(apClient.getName(), apClient);
    }

    /**
     * Resolves the device's own actions, the schedule's, the base class's and each virtual
     * device's against the mapping. With no mapping yet, it defers everything until the manager
     * reports that it is initialized.
     */
    private void obtainSupportedDeviceActions() {
        MDHnapMapping mapping = MDManager.getInstance().getHnapMapping();

        if (mapping == null) {
            // Register for  HNAP mapping soon
            EventBus.getDefault().registerSticky(new Object() {
                @SuppressWarnings("unused")
                public void onEvent(MDManager.EventManagerInitialized event) {
                    EventBus.getDefault().unregister(this);
                    obtainSupportedDeviceActions();
                    // The capability query starts only if the device is still preparing when the
                    // mapping arrives.
                    if (mStatus == Status.PREPARING && act_deviceCapabilities != null)
                        getDeviceCapabilities();
                }
            });
        } else {
            act_displayName = mapping.getDeviceAction(this, ACTION_DISPLAY_NAME);
            act_soapActionList = mapping.getDeviceAction(this, ACTION_SOAP_ACTIONS_LIST);
            act_moduleList = mapping.getDeviceAction(this, ACTION_MODULE_LIST);
            act_virtualDeviceList = mapping.getDeviceAction(this, ACTION_VIRTUAL_DEVICE_LIST);
            // The combined action holds only the SOAP action list for cloud devices. Local devices
            // get their custom actions here instead, and getDeviceCapabilities moves them directly
            // to READY.
            act_deviceCapabilities = MDActionHelper.multiAction(this);
            if (!mIsLocalDevice) {
                act_deviceCapabilities.addAction(act_soapActionList);
            } else {
                addCustomActions();
            }
            LogUtil.d(TAG, "DEVICE capabilities action: " + act_deviceCapabilities);

            // sub devices
            mSchedule.obtainSupportedDeviceActions(mapping);

            // parent class
            super.obtainSupportedDeviceActions(mapping);

            if (mVirtualDevices != null) {
                for (MDVirtualDevice vd : mVirtualDevices)
                    vd.obtainSupportedDeviceActions(mapping);
            }
        }
    }

    /**
     * Reports an update unless a cached device exists and getFirmware().compare of the cached
     * version returns zero or less. With no cache, it always reports an update.
     */
    private boolean checkFirmwareUpdated() {
        boolean result = true;
        // Check if the device has been updated
        if (mCachedDevice != null) {
            String cachedFW = mCachedDevice.optString("json_firmware_version");
            // If the cached firmware version differs from the current one return true
            if (getFirmware().compare(cachedFW) <= 0) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Reports no change when the cached array is missing, or when its length matches and every
     * current id is found among the cached json_id values. For example, cached [3,5] against
     * current [5,3] counts 2 of 2 and gives false; cached [3,7] against current [3,5] counts 1 and
     * gives true.
     */
    private boolean checkVirtualDevicesUpdated() {
        boolean result = true;

        if (mCachedDevice != null) {
            JSONArray cachedVDs = mCachedDevice.optJSONArray(JSON_VIRTUAL_DEVICES);

            if (cachedVDs != null) {
                int count = 0;
                if (cachedVDs.length() == mVirtualDevices.size()) {
                    for (int i = 0; i < cachedVDs.length(); i++) {
                        int cachedID = cachedVDs.optJSONObject(i).optInt("json_id", -1);
                        if (cachedID != -1) {
                            for (MDVirtualDevice virtualDevice : mVirtualDevices) {
                                if (virtualDevice.getId() == cachedID) {
                                    count++;
                                }
                            }
                        }
                    }

                    if (count == mVirtualDevices.size()) {
                        result = false;
                    }
                }
            } else {
                result = false;
            }

        }

        return result;
    }

    /**
     * Local devices always become READY here. A cloud device runs the combined query unless its
     * cache was loaded and both checks still pass; the results come back through onEvent.
     */
    private void getDeviceCapabilities() {
        if (!mIsLocalDevice && (checkFirmwareUpdated() || checkVirtualDevicesUpdated() || !mIsLoadedFromCache)) {
            act_deviceCapabilities.getNested(null);
        } else {
            changeStatus(Status.READY);
        }
    }

    /**
     * The module and SOAP list results are matched by action identity. The virtual device list is
     * matched by name and by owning device, which also drops results from other devices' virtual
     * actions.
     */
    private void processDeviceActionsResults(MDAction.EventActionResult result) {

        // Handle ModuleList result
        if (result.action == act_moduleList && result.result.status() == MDHnap.Result.Status.OK) {
            try {
                parseModuleList(result.value);
            } catch (ClassCastException e) {
                LogUtil.e(TAG, "Malformed list from the action result: " + e.getMessage());
            }
        }
        // Virtual Device List
        else if (result.action.getName().equals(ACTION_VIRTUAL_DEVICE_LIST) && // Action name needed for virtual devices because
                result.result.status() == MDHnap.Result.Status.OK &&  // virtual action is part of the ACTION LIST as well
                result.action.getDevice() == this) {
            try {
                parseVirtualDeviceList(result.value);
            } catch (ClassCastException e) {
                LogUtil.e(TAG, "Malformed list from the action result: " + e.getMessage());
            }
        }
        // Handle the SOAP action list result
        else if (result.action == act_soapActionList && result.result.status() == MDHnap.Result.Status.OK) {
            try {
                parseSOAPActionList(result.value);
            } catch (ClassCastException e) {
                LogUtil.e(TAG, "Malformed list from the action result");
            }
        }
    }

    /**
     * A null result logs a warning and keeps the previous modules. Otherwise new collections
     * replace the old ones, so earlier references keep the old content. A non-object entry throws
     * a ClassCastException back to processDeviceActionsResults, and modules parsed before it
     * remain.
     */
    private void parseModuleList(Object result) {
        // Parse the result
        if (result == null) {
            LogUtil.w(TAG, "Failed to parse MODULE LIST for device " + getDisplayName());
            return;
        }

        JSONArrayList<Object> list = new JSONArrayList<>(result);
        if (list.size() == 0) {
            // TODO: Print warning
        }

        //	Obtain modules
        mModules = new ArrayList<>();
        mModulesMap = new HashMap<>();
        Iterator<Object> iter = list.iterator();
        while (iter.hasNext()) {
            JSONObject json = (JSONObject) iter.next();
            LogUtil.d(TAG, json.toString());
            try {
                // An entry that fails with a bad id or bad JSON is logged and skipped; the rest of
                // the list is still read.
                MDModule module = MDModule.fromJSON(json, this);
                mModules.add(module);
                mModulesMap.put(module.getId(), module);
            } catch (NumberFormatException e) {
                LogUtil.w(TAG, "Failed to read module ID from JSON: " + e.getMessage());
            } catch (JSONException e) {
                LogUtil.w(TAG, "Failed to parse module from JSON: " + e.getMessage());
            }
        }
    }

    /**
     * Mirrors parseModuleList for virtual devices, and also resolves each new virtual device's
     * actions against the current mapping as it is added.
     */
    private void parseVirtualDeviceList(Object result) {
        // Parse the result
        if (result == null) {
            LogUtil.w(TAG, "Failed to parse VIRTUAL DEVICE LIST for device " + getDisplayName());
            return;
        }

        JSONArrayList<Object> list = new JSONArrayList<>(result);
        if (list.size() == 0) {
            // TODO: Print warning
        }

        //	Obtain virtual devices
        mVirtualDevices = new ArrayList<>();
        mVirtualDevicesMap = new HashMap<>();
        Iterator<Object> iter = list.iterator();
        while (iter.hasNext()) {
            JSONObject json = (JSONObject) iter.next();
            LogUtil.d(TAG, json.toString());
            try {
                MDVirtualDevice vd = MDVirtualDevice.fromHNAP(json, this);
                mVirtualDevices.add(vd);
                mVirtualDevicesMap.put(vd.getId(), vd);
                vd.obtainSupportedDeviceActions(MDManager.getInstance().getHnapMapping());

            } catch (NumberFormatException e) {
                LogUtil.w(TAG, "Failed to read virtual device ID from JSON: " + e.getMessage());
            }
        }
    }

    /**
     * This result ends preparation: a null value moves the device to ERROR, and any parsed list
     * moves it to READY, including an empty one. Clearing the actions first means a repeated
     * result replaces the list instead of adding to it.
     */
    private void parseSOAPActionList(Object result) {
        // Parse the result
        if (result == null) {
            LogUtil.w(TAG, "Failed to parse SOAP ACTION LIST for device " + getDisplayName());
            changeStatus(Status.ERROR);
            return;
        }

        JSONArrayList<Object> list = new JSONArrayList<>(result);
        if (list.size() == 0) {
            // TODO: Print warning
        }
        mActions.clear();
        mActionsMap.clear();

        // Save the reference to the SoapActionList for later use
        mSoapActionList = list;
        // Query the HNAP mapping for the module actions
        MDHnapMapping mapping = MDManager.getInstance().getHnapMapping();
        // The device and the raw list are passed to the mapping's getSupportedModuleActions before
        // the custom actions are appended.
        mapping.getSupportedModuleActions(MDDevice.this, list);

        LogUtil.d(TAG, "Got supported actions");

        addCustomActions();

        // All set...
        changeStatus(Status.READY);
    }

    /**
     * The first action registered under a name wins; later actions with the same name are ignored.
     */
    void addAction(MDAction action) {
        if (!mActionsMap.containsKey(action.getName())) {
            mActions.add(action);
            mActionsMap.put(action.getName(), action);
        }
    }


    /**
     * Returns the live list, which fromCloud refills in place and parseVirtualDeviceList replaces
     * with a new one.
     */
    public List<MDVirtualDevice> getDevices() {
        return mVirtualDevices;
    }

    public MDVirtualDevice getDevice(int nodeId) {
        return mVirtualDevicesMap.get(nodeId);
    }

    /**
     * Removes the virtual device from both collections and posts the removal event. It also forces
     * the capability arrays to be rewritten; if the device is not READY, cache() returns null and
     * the rewrite waits for the next successful call. An unknown id returns null and changes
     * nothing.
     */
    public MDVirtualDevice removeDevice(int nodeId) {
        MDVirtualDevice device = null;

        if (mVirtualDevicesMap.containsKey(nodeId)) {
            device = mVirtualDevicesMap.remove(nodeId);
            mVirtualDevices.remove(device);
            EventBus.getDefault().post(new EventVirtualDeviceRemoved(device));
            mHasCachedCapabilities = false;
            cache();
        }

        return device;
    }

    /**
     * Runs index+1 passes of selection sort on a copy of the list, taking the smallest remaining
     * id each pass, so mVirtualDevices keeps its order. For example, ids [7,2,5] with index 1 pick
     * 2, then 5, and return the device with id 5. An index at or beyond the size returns null.
     */
    public MDVirtualDevice getSortedDevice(int index) {
        MDVirtualDevice device = null;
        if (mVirtualDevices != null && index < mVirtualDevices.size()) {

            ArrayList<MDVirtualDevice> originList = new ArrayList<>(mVirtualDevices);
            ArrayList<MDVirtualDevice> sortedList = new ArrayList<>();

            // Selection sort by ID, up to the requested index
            for (int targetId = 0; targetId < index + 1; targetId++) {

                MDVirtualDevice device1 = originList.get(0);

                for (int compareId = 1; compareId < originList.size(); compareId++) {

                    MDVirtualDevice device2 = originList.get(compareId);

                    if (device2.getId() < device1.getId()) {
                        device1 = device2;
                    }
                }

                sortedList.add(device1);
                originList.remove(device1);
            }

            LogUtil.d(TAG, "Add device " + sortedList.get(index).getDisplayName() + ", id: " + sortedList.get(index).getId());

            device = sortedList.get(index);
        }

        return device;
    }

    /**
     * *************************************************************************************************************
     * Authentication
     * **************************************************************************************************************
     */
    public void setAuth(MDAuth auth) {
        mAuth = auth;
    }

    public MDAuth getAuth() {
        return mAuth;
    }

    //
// Modules
//
    @Override
    public List<MDModule> getModules() {
        // Returns the live module list; fromCloud refills it in place, while parseModuleList
        // replaces it.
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

    //
// Action
//
    @Override
    public List<MDAction> getActions() {
        return mActions;
    }

    @Override
    public MDAction getAction(String name) {
        return mActionsMap.get(name);
    }

    @Override
    public int numActions() {
        return mActions.size();
    }

    /**
     * Two devices are equal when the other device's id is non-null and matches this one; otherwise
     * the decision falls back to the base class equality.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof MDDevice) {

            MDDevice device = (MDDevice) object;
            if (device.getDeviceID() != null) {
                if (device.getDeviceID().equals(getDeviceID()))
                    return true;
            }
        }

        return super.equals(object);
    }

    @Override
    public void setOnline(boolean online) {
        super.setOnline(online);
        // TODO: Restrict the event if the status has not been changed...
        if ((online && mStatus == Status.READY) || (!online && mStatus == Status.OFFLINE)) {
            return;
        }
        if (online && mStatus != Status.READY && mWasReady) {
            changeStatus(Status.READY);
        } else {
            LogUtil.i(TAG, "SET DEVICE ONLINE: " + getDisplayName() + "; " + online + ", " + mStatus.name());
            init();
        }
    }

    @Override
    public MDSchedule getSchedule() {
        return mSchedule;
    }

    /**
     * True unless MDBaseIpcam reports support for this model.
     */
    public boolean isDch() {
        if (MDBaseIpcam.supportsModel(getModel()))
            return false;

        return true;
    }

    @Override
    public boolean isOnline() {
        if (status() == Status.READY)
            return true;

        return false;
    }

    /**
     * Reads the cached result of the event list action (notifiers) or the action list action
     * (others). It returns the entries of the first module whose ModuleID matches. For example,
     * isNotifier true reads EventInfoList from the EventSupportList result. An entry with bad JSON
     * is printed and skipped, and no match gives an empty list.
     */
    public List<MDEvent> getCachedEventList(int targetModuleId, boolean isNotifier) {
        List<MDEvent> list = new ArrayList<MDEvent>();
        String actionName;
        if (isNotifier)
            actionName = ACTION_EVENT_LIST;
        else
            actionName = ACTION_ACTION_LIST;
        String keyList;
        if (isNotifier)
            keyList = "EventInfoList";
        else
            keyList = "ActionInfoList";
        MDModule module = this.getModule(targetModuleId);
        MDHnapMapping mapping = MDManager.getInstance().getHnapMapping();
        MDAction action = mapping.getDeviceAction(this, actionName);
        JSONArray moduleEventJsonArray = (JSONArray) action.getCached();
        for (int i = 0; i < moduleEventJsonArray.length(); i++) {
            try {
                JSONObject moduleEventJson = moduleEventJsonArray.getJSONObject(i);
                int eventId = Integer.parseInt(moduleEventJson.getString("ModuleID"));
                if (eventId == targetModuleId) {
                    JSONArray eventJsonArray = moduleEventJson.getJSONArray(keyList);
                    for (int j = 0; j < eventJsonArray.length(); j++) {
                        JSONObject eventJson = eventJsonArray.getJSONObject(j);
                        MDEvent event = new MDEvent(module, eventJson, isNotifier);
                        list.add(event);
                    }
                    return list;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * *************************************************************************************************************
     * MDBaseDevice interface implementation
     * **************************************************************************************************************
     */
    @Override
    public String toString() {
        return getDisplayName();
    }

    /**
     * Reads the registration info and strips newlines from Footprint and Did before resolving. A
     * build failure rejects with the exception marked interactive, unlike the other bind methods,
     * which mark it non-interactive.
     */
    public Promise<MDDeviceBindInfo> getBindInfo() {
        final Deferred<MDDeviceBindInfo> deferred = new Deferred<>();

        try {
            MDHnap getCommand = MDHnap.build(this, "GetDCHRegInfo");

            this.sendHnap(getCommand).done(new Promise.Done<MDHnap>() {
                @Override
                public void onDone(MDHnap getResult) {
                    String footprint = getResult.getProperty("Footprint").toString().replace("\n", "");
                    String did = getResult.getProperty("Did").toString().replace("\n", "");
                    MDDeviceBindInfo info = new MDDeviceBindInfo();
                    info.footprint = footprint;
                    info.did = did;
                    deferred.resolve(info);
                }

            }).fail(new TransparentFail(deferred));

        } catch (MDHnapException e) {
            e.setInteractive(true);
            deferred.reject(e);
        }

        return deferred.promise();
    }

    /**
     * Sends the given username as Account and empty strings for every other field, then hands the
     * deferred to sendBooleanHnap to settle.
     */
    public Promise<Boolean> setBindInfo(String username) {
        final Deferred<Boolean> deferred = new Deferred<>();

        try {
            MDHnap setCommand = MDHnap.build(this, "SetDCHReg");
            setCommand.addProperty(new MDHnapProperty("Registration", MDProperty.Type.STRING, ""));
            setCommand.addProperty(new MDHnapProperty("Binding", MDProperty.Type.STRING, ""));
            setCommand.addProperty(new MDHnapProperty("Account", MDProperty.Type.STRING, username));
            setCommand.addProperty(new MDHnapProperty("Password", MDProperty.Type.STRING, ""));
            setCommand.addProperty(new MDHnapProperty("FirstName", MDProperty.Type.STRING, ""));
            setCommand.addProperty(new MDHnapProperty("LastName", MDProperty.Type.STRING, ""));

            this.sendBooleanHnap(setCommand, deferred);

        } catch (MDHnapException e) {
            e.setInteractive(false);
            deferred.reject(e);
        }

        return deferred.promise();
    }

    /**
     * Sends a single Unregistration flag set to the string true.
     */
    public Promise<Boolean> resetBindInfo() {
        final Deferred<Boolean> deferred = new Deferred<>();

        try {
            MDHnap resetCommand = MDHnap.build(this, "SetDCHUnregistration");
            resetCommand.addProperty(new MDHnapProperty("Unregistration", MDProperty.Type.STRING, "true"));

            this.sendBooleanHnap(resetCommand, deferred);

        } catch (MDHnapException e) {
            e.setInteractive(false);
            deferred.reject(e);
        }

        return deferred.promise();
    }

    @Override
    protected boolean onCloud() {
        return getDeviceID() != null;
    }

    @Override
    public Promise<Boolean> setTimezone(String timezone) {
        final Deferred<Boolean> deferred = new Deferred<>();

        // Device is from cloud
        if (getDeviceID() != null) {
            mTimezone = timezone;
            deferred.resolve(true);
        } else {
            this.hnapSetTimezone(timezone).done(new Promise.Done<Boolean>() {
                @Override
                public void onDone(Boolean result) {
                    mTimezone = timezone;
                }
            }).then(deferred);
        }

        return deferred.promise();
    }

    @Override
    protected Promise<Boolean> hnapSetName(final String name) {
        final Deferred<Boolean> deferred = new Deferred<>();

        try {
            MDHnap getCommand = MDHnap.build(this, "GetDeviceSettings");

            this.sendHnap(getCommand).done(new Promise.Done<MDHnap>() {
                @Override
                public void onDone(MDHnap getResult) {

                    try {
                        if (MDDevice.this instanceof MDLegacyDevice) {
                            mHWVersion = getResult.getProperty("HardwareVersion").toString();
                        }
                        String presentationUrl = getResult.getProperty("PresentationURL").toString();
                        String captcha = "";
                        try {
                            captcha = getResult.getProperty("CAPTCHA").toString();
                        } catch (RuntimeException e) {
                        }

                        MDHnap setCommand = MDHnap.build(MDDevice.this, "SetDeviceSettings");
                        setCommand.addProperty(new MDHnapProperty("DeviceName", MDProperty.Type.STRING, name));
                        setCommand.addProperty(new MDHnapProperty("ChangePassword", MDProperty.Type.STRING, "false"));
                        setCommand.addProperty(new MDHnapProperty("AdminPassword", MDProperty.Type.STRING, "AdminPassword")); // FIXME: PASSWORD
                        setCommand.addProperty(new MDHnapProperty("PresentationURL", MDProperty.Type.STRING, presentationUrl));
                        setCommand.addProperty(new MDHnapProperty("CAPTCHA", MDProperty.Type.STRING, captcha));

                        sendBooleanHnap(setCommand, deferred);

                    } catch (MDHnapException e) {
                        deferred.reject(e);
                    }
                }

            })
                    .fail(new TransparentFail(deferred));

        } catch (MDHnapException e) {
            deferred.reject(e);
        }

        return deferred.promise();
    }

    /**
     * Only TZLocation varies; every other property is sent with a fixed value.
     */
    protected Promise<Boolean> hnapSetTimezone(final String timezone) {
        final Deferred<Boolean> deferred = new Deferred<>();

        try {
            MDHnap setCommand = MDHnap.build(this, "SetDeviceSettings2");
            setCommand.addProperty(new MDHnapProperty("Username", MDProperty.Type.STRING, "Admin")); // FIXME: user name for ip camera
            setCommand.addProperty(new MDHnapProperty("TimeZone", MDProperty.Type.STRING, ""));
            setCommand.addProperty(new MDHnapProperty("TZLocation", MDProperty.Type.STRING, timezone));
            setCommand.addProperty(new MDHnapProperty("AutoAdjustDST", MDProperty.Type.STRING, "true"));
            setCommand.addProperty(new MDHnapProperty("Locale", MDProperty.Type.STRING, "en-US"));
            setCommand.addProperty(new MDHnapProperty("SSL", MDProperty.Type.STRING, "false"));

            sendBooleanHnap(setCommand, deferred);

        } catch (MDHnapException e) {
            deferred.reject(e);
        }

        return deferred.promise();
    }

    /**
     * Resolves true only when the Enabled property is exactly the string true; any other value
     * resolves false.
     */
    public Promise<Boolean> getVirtualApStatus() {
        final Deferred<Boolean> deferred = new Deferred<>();

        try {
            MDHnap command = MDHnap.build(this, "GetTempExtAP");

            this.sendHnap(command)
                    .done(new Promise.Done<MDHnap>() {
                        @Override
                        public void onDone(MDHnap result) {

                            boolean status = result.getProperty("Enabled").toString().equals("true");
                            deferred.resolve(status);
                        }

                    })
                    .fail(new TransparentFail(deferred));

        } catch (MDHnapException e) {
            deferred.reject(e);
        }

        return deferred.promise();
    }

    /**
     * Sends fixed radio and duration values together with the requested on or off state.
     */
    public Promise<Boolean> setVirtualAp(boolean on) {
        final Deferred<Boolean> deferred = new Deferred<>();

        try {
            MDHnap command = MDHnap.build(this, "SetTempExtAP")
                    .addProperty(new MDHnapProperty("RadioID", MDProperty.Type.STRING, "RADIO_2.4GHz")) // FIXME: Remove hard-code
                    .addProperty(new MDHnapProperty("Duration", MDProperty.Type.STRING, "300"))
                    .addProperty(new MDHnapProperty("Enabled", MDProperty.Type.STRING, on ? "true" : "false"));

            this.sendBooleanHnap(command, deferred);

        } catch (MDHnapException e) {
            deferred.reject(e);
        }

        return deferred.promise();
    }

    /**
     * Maps WPS_SUCCESS to SUCCESS, WPS_IN_PROGRESS to ON, ERROR to OFF, and any other string to
     * UNKNOWN, so an unexpected status still resolves instead of rejecting.
     */
    public Promise<MDDeviceVirtualApWpsStatus> getVirtualApWpsStatus() {
        final Deferred<MDDeviceVirtualApWpsStatus> deferred = new Deferred<>();

        try {
            MDHnap command = MDHnap.build(this, "GetExtWPSStatus")
                    .addProperty(new MDHnapProperty("RadioID", MDProperty.Type.STRING, "RADIO_2.4GHz")); // FIXME: Remove hard-code

            this.sendHnap(command)
                    .done(new Promise.Done<MDHnap>() {
                        @Override
                        public void onDone(MDHnap result) {

                            String statusString = result.getProperty("Status").toString();

                            if (statusString.equals("WPS_SUCCESS")) {
                                deferred.resolve(MDDeviceVirtualApWpsStatus.SUCCESS);

                            } else if (statusString.equals("WPS_IN_PROGRESS")) {
                                deferred.resolve(MDDeviceVirtualApWpsStatus.ON);

                            } else if (statusString.equals("ERROR")) {
                                deferred.resolve(MDDeviceVirtualApWpsStatus.OFF);
                            } else {
                                deferred.resolve(MDDeviceVirtualApWpsStatus.UNKNOWN);
                            }
                        }

                    })
                    .fail(new TransparentFail(deferred));

        } catch (MDHnapException e) {
            deferred.reject(e);
        }

        return deferred.promise();
    }

    /**
     * Resolves with the WaitTime property parsed as an integer.
     */
    public Promise<Integer> triggerVirtualApWps() {
        final Deferred<Integer> deferred = new Deferred<>();

        try {
            MDHnap command = MDHnap.build(this, "SetTriggerExtWPS")
                    .addProperty(new MDHnapProperty("RadioID", MDProperty.Type.STRING, "RADIO_2.4GHz")) // FIXME: Remove hard-code
                    .addProperty(new MDHnapProperty("Type", MDProperty.Type.STRING, "Uplink")); // FIXME: Remove hard-code

            this.sendHnap(command)
                    .done(new Promise.Done<MDHnap>() {
                        @Override
                        public void onDone(MDHnap result) {

                            String waitTimeString = result.getProperty("WaitTime").toString();
                            Integer waitTime = Integer.parseInt(waitTimeString);
                            deferred.resolve(waitTime);
                        }

                    })
                    .fail(new TransparentFail(deferred));

        } catch (MDHnapException e) {
            deferred.reject(e);
        }

        return deferred.promise();
    }

    /**
     * True only while the device is not READY and its firmware state is idle or has a failed
     * download or upgrade.
     */
    public boolean canBeUnbind() {
        if (!isOnline()) {
            switch (getFirmware().state) {
                case IDLE:
                case DOWNLOADING_FAIL:
                case UPGRADING_FAIL:
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Resolves with the FirmwareVersion property as returned, without comparing it to the cached
     * version.
     */
    public Promise<String> getFirmwareVersion() {
        final Deferred<String> deferred = new Deferred<>();

        try {
            MDHnap getCommand = MDHnap.build(this, "GetDeviceSettings");

            this.sendHnap(getCommand).done(new Promise.Done<MDHnap>() {
                @Override
                public void onDone(MDHnap getResult) {
                    String firmwareVersion = getResult.getProperty("FirmwareVersion").toString();
                    deferred.resolve(firmwareVersion);
                }
            })
                    .fail(new TransparentFail(deferred));

        } catch (MDHnapException e) {
            deferred.reject(e);
        }

        return deferred.promise();
    }

    /**
     * Sends a fixed VirtualModuleID of 0 as an INT property.
     */
    public Promise<Boolean> hnapSetZWaveUnpair() {
        final Deferred<Boolean> deferred = new Deferred<>();

        try {
            MDHnap resetHnapCommand = MDHnap.build(this, "SetZWaveUnPair");
            resetHnapCommand.addProperty(new MDHnapProperty("VirtualModuleID", MDProperty.Type.INT, 0));
            sendBooleanHnap(resetHnapCommand, deferred);

        } catch (MDHnapException e) {
            deferred.reject(e);
        }

        return deferred.promise();
    }

    /**
     * Passes the given ticketId through as a string property and lets sendBooleanHnap settle the
     * result.
     */
    public Promise<Boolean> hnapSetWeaveReg(String ticketId) {
        final Deferred<Boolean> deferred = new Deferred<>();

        try {
            MDHnap command = MDHnap.build(this, "SetWeaveReg");
            command.addProperty(new MDHnapProperty("ticketId", MDProperty.Type.STRING, ticketId));
            sendBooleanHnap(command, deferred);

        } catch (MDHnapException e) {
            deferred.reject(e);
        }

        return deferred.promise();
    }

    /**
     * Unlike the WPS status, an unrecognized status string rejects the promise instead of
     * resolving with a fallback value.
     */
    public Promise<MDDeviceWeaveStatus> hnapGetWeaveReg() {
        final Deferred<MDDeviceWeaveStatus> deferred = new Deferred<>();

        try {
            MDHnap command = MDHnap.build(this, "GetWeaveReg");

            this.sendHnap(command)
                    .done(new Promise.Done<MDHnap>() {
                        @Override
                        public void onDone(MDHnap result) {

                            String statusString = result.getProperty("status").toString();

                            switch (statusString) {
                                case "success":
                                    deferred.resolve(MDDeviceWeaveStatus.SUCCESS);
                                    break;
                                case "inProgress":
                                    deferred.resolve(MDDeviceWeaveStatus.IN_PROGRESS);
                                    break;
                                case "error":
                                    deferred.resolve(MDDeviceWeaveStatus.ERROR);
                                    break;
                                default:
                                    deferred.reject(new Exception("Unknown weave status: " + statusString));
                                    break;
                            }
                        }

                    })
                    .fail(new TransparentFail(deferred));

        } catch (MDHnapException e) {
            deferred.reject(e);
        }

        return deferred.promise();
    }

    /**
     * *************************************************************************************************************
     * Status
     * **************************************************************************************************************
     */
    public enum Status {
        OFFLINE, // Device not ready
        LOGGING_IN, // Trying to connect to local device
        PREPARING, // Preparing the device by obtaining its capabilities
        READY, // All caught up!
        /**
         * Set when login fails or the SOAP action list is null; onStatusChanged takes no step for
         * it, and setOnline calls init to leave it.
         */
        ERROR
    }

    /**
     * Values that getVirtualApWpsStatus resolves with; UNKNOWN covers any status string it does
     * not recognize.
     */
    public enum MDDeviceVirtualApWpsStatus {
        UNKNOWN,
        OFF,
        ON,
        SUCCESS
    }

    public enum MDDeviceWeaveStatus {
        SUCCESS,
        IN_PROGRESS,
        ERROR
    }

    /**
     * getBindInfo fills footprint and did from the device reply.
     */
    public static class MDDeviceBindInfo {
        public String footprint;
        public String did;
        public String mydlinkId;
    }

    /**
     * *************************************************************************************************************
     * Events
     * **************************************************************************************************************
     */
    public class EventStatusChanged {
        public MDDevice device;
        public Status status;

        /**
         * The status is copied when the event is built, so the event carries the status that
         * caused the post.
         */
        public EventStatusChanged(MDDevice device) {
            this.device = device;
            this.status = device.status();
        }
    }

    /**
     * The owning device is taken from the virtual device rather than from the outer instance.
     */
    public class EventVirtualDeviceRemoved {
        public MDDevice device;
        public MDVirtualDevice virDevice;

        public EventVirtualDeviceRemoved(MDVirtualDevice virDevice) {
            this.device = virDevice.getDevice();
            this.virDevice = virDevice;
        }
    }

    public class EventDeviceUpdated {
        MDDevice device;
        Firmware firmware;

        /**
         * Records the firmware object at the time of posting, alongside the updated device.
         */
        public EventDeviceUpdated(MDDevice device) {
            this.device = device;
            this.firmware = device.getFirmware();
        }
    }
}
