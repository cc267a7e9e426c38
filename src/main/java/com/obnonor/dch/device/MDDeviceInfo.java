/*
 * Gathers identity details and a set of device-level actions for one DCH device, which is either a
 * physical MDDevice or a virtual module reached through one. The constructor and update() copy the
 * model and firmware from the device, plus the MAC and IP address for a physical device.
 * obtainSupportedDeviceActions then fills an ordered list and a name-keyed map, which back the
 * MDActionContainer methods. Some actions are looked up through MDHnapMapping. Inner MDAction
 * subclasses handle the Wi-Fi password, Z-Wave reset and Z-Wave unpair; each either builds its own
 * HNAP request or chains other actions and reports results through listeners.
 */
package com.obnonor.dch.device;

import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.dch.hnap.MDHnapBody;
import com.obnonor.dch.hnap.MDHnapException;
import com.obnonor.lib.utils.LogUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A class for communication with an DCH device,
 * this class can be used to retrieve a device's general settings and actions.
 */
public class MDDeviceInfo implements MDActionContainer {

	private static final String TAG = "MDDeviceInfo";
	
	/**
	 * Action names looked up through MDHnapMapping for a physical device. Virtual devices use the
	 * empty list, so they get only the actions added explicitly in obtainSupportedDeviceActions.
	 */
	private static final String[] DEVICE_ACTION_LIST = { "FactoryReset" };
	private static final String[] VIRTUAL_DEVICE_ACTION_LIST = { };
	
	/**
	 * Container object for a device's general settings
	 */
	public static class GeneralSettings {
		
		private static final String KEY_DEVICE_NAME = "DeviceName";
		private static final String KEY_VENDOR_NAME = "VendorName";
		private static final String KEY_MODEL_DESCRIPTION = "ModelDescription";
		private static final String KEY_MODEL_NAME = "ModelName";
		private static final String KEY_DEVICE_MACID = "DeviceMacId";
		private static final String KEY_FIRMWARE_VERSION = "FirmwareVersion";
		private static final String KEY_FIRMWARE_REGION = "FirmwareRegion";
		private static final String KEY_LAST_FIRMWARE_VERSION  = "LastFirmwareVersion";
		private static final String KEY_HARDWARE_VERSION = "HardwareVersion";
		private static final String KEY_HNAP_VERSION = "HNAPVersion";
		private static final String KEY_MODULE_TYPES = "ModuleTypes";
		private static final String KEY_SOAP_ACTIONS = "SOAPActions";

		/**
		 * Every getter reads from this object. optString yields an empty string when a key is
		 * missing, so callers cannot tell a missing field from an empty one.
		 */
		private JSONObject mSettings;
		
		private GeneralSettings() { }
		
		/**
		 * Keeps the given object instead of copying its values, so later changes to it show
		 * through the getters.
		 */
		private static GeneralSettings fromJSON(JSONObject settings) {
			GeneralSettings gs = new GeneralSettings();
			gs.mSettings = settings;
			
			return gs;
		}

		/**
		 * Get the device name.
		 *
		 * @return Device name
		 */
		public String getDeviceName() {
			return mSettings.optString(KEY_DEVICE_NAME);
		}
		
		/**
		 * Get the vendor name.
		 *
		 * @return Vendor name
		 */
		public String getVendorName() {
			return mSettings.optString(KEY_VENDOR_NAME);
		}

		/**
		 * Get the model description.
		 *
		 * @return Model description
		 */
		public String getModelDescription() {
			return mSettings.optString(KEY_MODEL_DESCRIPTION);
		}
		
		/**
		 * Get the model name (short).
		 *
		 * @return Model name
		 */
		public String getModelName() {
			return mSettings.optString(KEY_MODEL_NAME);
		}
		
		/**
		 * Get the MAC address of the device.
		 *
		 * @return MAC address in string format
		 */
		public String getDeviceMacId() {
			return mSettings.optString(KEY_DEVICE_MACID);
		}
		
		/**
		 * Get this device's current firmware version.
		 *
		 * @return Current firmware revision
		 */
		public String getFirmwareVersion() {
			return mSettings.optString(KEY_FIRMWARE_VERSION);
		}
		
		/**
		 * Get target's firmware region.
		 *
		 * @return Firmware region
		 */
		public String getFirmwareRegion() {
			return mSettings.optString(KEY_FIRMWARE_REGION);
		}
		
		public String getLastFirmwareVersion() {
			return mSettings.optString(KEY_LAST_FIRMWARE_VERSION);
		}
		
		/**
		 * Get the device's hardware version.
		 *
		 * @return Hardware version
		 */
		public String getHardwareVersion() {
			return mSettings.optString(KEY_HARDWARE_VERSION);
		}
		
		/**
		 * Get the device's HNAP version.
		 *
		 * @return HNAP version
		 */
		public String getHNAPVersion() {
			return mSettings.optString(KEY_HNAP_VERSION);
		}
		
		/**
		 * Get device's child device modules types.
		 *
		 * @return A list of child device (sub-device) modules.
		 */
		@SuppressWarnings("unchecked")
		public List<String> getModuleTypes() {
			// Returns whatever the key holds, cast to a list, or null when the key is absent.
			return (List<String>) mSettings.opt(KEY_MODULE_TYPES);
		}
		
		/**
		 * Get device's supported SOAP action list.
		 *
		 * @return A list of SOAP methods supported by this device
		 */
		@SuppressWarnings({ "unchecked" })
		public List<String> getSOAPActions() {
			return (List<String>) mSettings.opt(KEY_SOAP_ACTIONS);
		}
	}

	
	/*
	 * A special type of MDAction that handles the WIFI Password action
	 * 
	 * The password is read and written using the radio id of the first
	 * radio found in the device.
	 */
	private class WIFIPasswordAction extends MDAction {

		/**
		 * The WIFI action yields the radio list used to find a radio id. WIFISecuritySettings is
		 * then read and written for that radio.
		 */
		private static final String ACTION_WIFI = "WIFI";
		private static final String ACTION_WIFI_SECURITY_SETTINGS = "WIFISecuritySettings";
		
		/**
		 * Filled only by a successful WIFI get, from the first radio listed. Until then it is
		 * null, and get first fetches the radio list.
		 */
		private String mWifiRadioId = null;
		
		private MDAction act_WIFI;
		private MDAction act_WIFISecuritySettings;
		
		/**
		 * Both underlying actions come from the mapping for the outer object's device, not from
		 * the dev argument, which goes only to the superclass.
		 */
		public WIFIPasswordAction(MDDevice dev, MDHnapMapping mapping) {
			super(dev, null);
			mName = "WIFIPassword";
			
			act_WIFI = mapping.getDeviceAction(MDDeviceInfo.this.mDevice, ACTION_WIFI);
			act_WIFISecuritySettings = mapping.getDeviceAction(MDDeviceInfo.this.mDevice, ACTION_WIFI_SECURITY_SETTINGS);
		}

		@Override
		public MDProperty.Type getType() {
			return MDProperty.Type.STRING;
		}

		/**
		 * Returns the security settings action's cached value, so the password is read from that
		 * action's cache and not from this action's own.
		 */
		@Override
		public Object getCached() {
			return act_WIFISecuritySettings.getCached();
		}
		
		@Override
		public Object get(Map<String, Object> extras) {
			// The fresh value is delivered through the listeners as an EventActionResult on the
			// EventBus. get itself returns only what getCached holds when it returns. Without a
			// radio id, the request first goes through the WIFI lookup.
			if (mWifiRadioId == null) {
				act_WIFI.setOnActionResultListener(wifiResultListener);
				act_WIFI.get(null);
			} else getWIFISecuritySettings();
			
			return getCached();
		}

		@Override
		public boolean set(Object value, Map<String, Object> extras) {
			// A caller-supplied extras map is changed in place: the radio id and two fixed
			// RadiusSecret entries are added to it. The radio id is null until a get has resolved
			// it.
			if (extras == null)
				extras = new HashMap<String, Object>();
			
			extras.put("RadioID", mWifiRadioId);
			extras.put("RadiusSecret1", "sometext");
			extras.put("RadiusSecret2", "sometext");
			
			// The listener is set before each request so that Set results are reposted as this
			// action's events.
			act_WIFISecuritySettings.setOnActionResultListener(wifiSecuritySettingsListener);
			return act_WIFISecuritySettings.set(value, extras);
		}

		private void getWIFISecuritySettings() {
			Map<String, Object> extras = new HashMap<String, Object>();
			extras.put("RadioID", mWifiRadioId);
			
			act_WIFISecuritySettings.setOnActionResultListener(wifiSecuritySettingsListener);
			act_WIFISecuritySettings.get(extras);
		}
		
		@Override
		public boolean clean(Map<String, Object> extras) {
			return false;
		}
		
		private MDAction.OnActionResultListener wifiResultListener = new MDAction.OnActionResultListener() {
			
			@Override
			public void onActionResult(MDHnap.Verb verb, MDAction action,
					MDHnap.Result result, Object value) {
				// Only Get results are handled. A failure, an empty radio list or a non-array
				// value posts an ERROR Get event for this action, so anything waiting on the
				// password still gets a reply.
				if (verb == MDHnap.Verb.Get) {
					if (result.status() != MDHnap.Result.Status.OK) {
						LogUtil.w(TAG, "ERROR result from WLAN radio list request");
						EventBus.getDefault().post(new EventActionResult(MDHnap.Verb.Get, WIFIPasswordAction.this, new MDHnap.Result(MDHnap.Result.Status.ERROR), null));
						return;
					}
					
					try {
						JSONArray arr = (JSONArray)value;
						if (arr.length() > 0) {
							// Only the first radio's RadioID is used, even when several radios are
							// listed. Storing it leads straight into the security settings
							// request.
							mWifiRadioId = arr.optJSONObject(0).optString("RadioID");
							LogUtil.d(TAG, "WIFI radio id: " + mWifiRadioId);
							
							getWIFISecuritySettings();
							
						} else {
							LogUtil.w(TAG, "No WLAN radios found in the device");
							EventBus.getDefault().post(new EventActionResult(MDHnap.Verb.Get, WIFIPasswordAction.this, new MDHnap.Result(MDHnap.Result.Status.ERROR), null));
						}
						
					} catch (ClassCastException e) {
						LogUtil.w(TAG, "Failed to parse WLAN radio list: " + e.getMessage());
						EventBus.getDefault().post(new EventActionResult(MDHnap.Verb.Get, WIFIPasswordAction.this, new MDHnap.Result(MDHnap.Result.Status.ERROR), null));
					}
				}
			}
		};
		
		private MDAction.OnActionResultListener wifiSecuritySettingsListener = new MDAction.OnActionResultListener() {
			
			@Override
			public void onActionResult(MDHnap.Verb verb, MDAction action,
					MDHnap.Result result, Object value) {
				// A successful Get reposts the received value as the password. Any verb other than
				// Get is treated as a Set and posts an OK or ERROR Set event with no value.
				if (verb == MDHnap.Verb.Get) {
					if (result.status() == MDHnap.Result.Status.OK) {
						String password = (String) value;
						LogUtil.d(TAG, "WIFI password received");
						EventBus.getDefault().post(new EventActionResult(MDHnap.Verb.Get, WIFIPasswordAction.this, new MDHnap.Result(MDHnap.Result.Status.OK), password));
						
					} else {
						LogUtil.w(TAG, "Error response for getting WLAN security settings");
						EventBus.getDefault().post(new EventActionResult(MDHnap.Verb.Get, WIFIPasswordAction.this, new MDHnap.Result(MDHnap.Result.Status.ERROR), null));
					}
					
				} else {
					if (result.status() == MDHnap.Result.Status.OK) {
						LogUtil.w(TAG, "Successfully set WLAN security settings");
						EventBus.getDefault().post(new EventActionResult(MDHnap.Verb.Set, WIFIPasswordAction.this, new MDHnap.Result(MDHnap.Result.Status.OK), null));
						
					} else {
						LogUtil.w(TAG, "Error response for setting WLAN security settings");
						EventBus.getDefault().post(new EventActionResult(MDHnap.Verb.Set, WIFIPasswordAction.this, new MDHnap.Result(MDHnap.Result.Status.ERROR), null));
					}
				}
			}
		};
	}
	
	/*
	 * A special type of MDAction that handles the ZWave Reset action
	 * 
	 * When action.set() is called, the ResetZWave HNAP call is sent to the device.
	 */
	private class ZWaveResetAction extends MDAction {

		private static final String RESET_ZWAVE = "ResetZWave";
		
		public ZWaveResetAction(MDDevice dev) {
			super(dev, null);
			mName = "ZWaveReset";
			mHnap = RESET_ZWAVE;
		}
		
		/**
		 * Always null, because the reset carries no value to cache.
		 */
		@Override
		public Object getCached() {
			return null;
		}

		/**
		 * Only Set builds a ResetZWave request. Other verbs, and build or serialization failures
		 * (which are logged), leave the result null.
		 */
		@Override
		protected MDHnap customHNAPCall(MDHnap.Verb verb, Object value,
				Map<String, Object> extras) {
			MDHnap hnap = null;
			
			try {
				switch (verb) {
				case Set:
					hnap = MDHnap.build(getDevice(), RESET_ZWAVE).setDebug(true);
					break;
					
				default:break;
				}
			}  catch (MDHnapException e) {
				LogUtil.w(TAG, "Failed to build HNAP call: " + e.getLocalizedMessage());
				
			} catch (RuntimeException e) {
				LogUtil.w(TAG, "Failed to serialize " + RESET_ZWAVE + " to HNAP: " + e.getLocalizedMessage());
			}
			
			return hnap;
		}

		@Override
		protected CustomHNAPCallbackResult customHNAPCallback(MDHnap hnap) {
			MDHnap.Result result = hnap.getResult();
			// Starts from an ERROR result and replaces it only when a Set comes back OK, so any
			// other verb or status reports ERROR with no value.
			CustomHNAPCallbackResult ret = new CustomHNAPCallbackResult(new MDHnap.Result(MDHnap.Result.Status.ERROR), null);

			switch (hnap.getVerb()) {
			case Set:
				LogUtil.i(TAG, "Got result from " + hnap.getSoapAction() + ": " + result.status().name());
				if (result.status() == MDHnap.Result.Status.OK) {
					ret.result = result;
					ret.value = null;
				}
				break;
				
			default: break;
			}

			return ret;
		}
	}
	
	// This action should be used on virtual module, which is represented by the
	// MDVirtualDevice object
	public class ZWaveUnpairAction extends MDAction {

		private static final String SET_ZWAVE_UNPAIR = "SetZWaveUnPair";
		private static final String HNAP_VIRTUAL_MODULE_ID = "VirtualModuleID";
		
		/**
		 * The virtual module to unpair. Its id is the only data placed in the request body.
		 */
		private MDVirtualDevice vd;
		
		public MDVirtualDevice getVirtualDevice() { return vd; }
		
		public ZWaveUnpairAction(MDDevice dev, MDVirtualDevice vdev) {
			super(dev, null);
			mName = "ZWaveUnpair";
			mHnap = "ZWaveUnPair";
			
			this.vd = vdev;
		}
		
		@Override
		public Object getCached() {
			return null;
		}

		@Override
		protected MDHnap customHNAPCall(MDHnap.Verb verb, Object value,
				Map<String, Object> extras) {
			MDHnap hnap = null;
			
			try {
				switch (verb) {
				case Set:
					// The body carries the module id as a one-element JSON array under
					// VirtualModuleID; for example, id 5 is sent as [5].
					hnap = MDHnap.build(getDevice(), SET_ZWAVE_UNPAIR).setDebug(true);
					JSONArray vmids = new JSONArray();
					vmids.put(vd.getId());
					hnap.addProperty(MDHnapBody.serialize(vmids, HNAP_VIRTUAL_MODULE_ID));
					break;
					
				default:break;
				}
			}  catch (MDHnapException e) {
				LogUtil.w(TAG, "Failed to build HNAP call: " + e.getLocalizedMessage());
				
			} catch (RuntimeException e) {
				LogUtil.w(TAG, "Failed to serialize " + SET_ZWAVE_UNPAIR + " to HNAP: " + e.getLocalizedMessage());
			}
			
			return hnap;
		}

		@Override
		protected CustomHNAPCallbackResult customHNAPCallback(MDHnap hnap) {
			MDHnap.Result result = hnap.getResult();
			// Follows the same result rule as the reset action: ERROR unless a Set returns OK, and
			// never a value.
			CustomHNAPCallbackResult ret = new CustomHNAPCallbackResult(new MDHnap.Result(MDHnap.Result.Status.ERROR), null);

			switch (hnap.getVerb()) {
			case Set:
				LogUtil.i(TAG, "Got result from " + hnap.getSoapAction() + ": " + result.status().name());
				if (result.status() == MDHnap.Result.Status.OK) {
					ret.result = result;
					ret.value = null;
				}
				break;
				
			default: break;
			}

			return ret;
		}
		
	}
	
	
	private MDDevice mDevice = null;
	private MDVirtualDevice mVirtualDevice = null;
	
	private String mModelName = null;
	/**
	 * MAC and IP address stay null for a virtual device, because only the physical branch reads
	 * them.
	 */
	private String mMacAddress = null;
	private String mFirmware = null;
	private String mIPAddress = null;
	/**
	 * Stays -1 for a physical device; only a virtual device sets it, from its own id.
	 */
	private int mId = -1;
	
	private GeneralSettings mGeneralSettings = null;
	/**
	 * The list keeps insertion order for getActions and numActions, while the map serves getAction
	 * by name. Both are filled only by obtainSupportedDeviceActions.
	 */
	private List<MDAction> mActions = null;
	private Map<String, MDAction> mActionsMap = null;
	
	/**
	 * The device must be an MDDevice or MDVirtualDevice, or the cast fails. For a virtual device,
	 * mDevice is the device returned by its getDevice, and that device is used for every HNAP
	 * action.
	 */
	MDDeviceInfo(MDBaseDevice device) {
		if (device instanceof MDDevice) mDevice = (MDDevice)device;
		else {
			mVirtualDevice = (MDVirtualDevice)device;
			mDevice = mVirtualDevice.getDevice();
		}
		
		mActions = new ArrayList<MDAction>();
		mActionsMap = new HashMap<String, MDAction>();
		
		if (mVirtualDevice == null) {
			mModelName = mDevice.getModel();
			mMacAddress = mDevice.getMACAddress();
			mIPAddress = mDevice.getIPAddress();
			mFirmware = mDevice.getFirmware().version;
		} else {
			mId = mVirtualDevice.getId();
			mModelName = mVirtualDevice.getModel();
			mFirmware = mVirtualDevice.getFirmware().version;
		}
	}

	/**
	 * Refreshes the same fields as the constructor. For a virtual device it also re-reads the
	 * underlying device, so mDevice follows any change there.
	 */
	void update() {
		if (mVirtualDevice == null) {
			mModelName = mDevice.getModel();
			mMacAddress = mDevice.getMACAddress();
			mIPAddress = mDevice.getIPAddress();
			mFirmware = mDevice.getFirmware().version;
		} else {
			mDevice = mVirtualDevice.getDevice();
			mId = mVirtualDevice.getId();
			mModelName = mVirtualDevice.getModel();
			mFirmware = mVirtualDevice.getFirmware().version;
		}
	}
	
	/**
	 * Must run after construction to fill the actions. Each call appends again, so a second call
	 * duplicates list entries while the map keeps the last action for each name. Every physical
	 * device gets WIFIPassword, and a Gateway also gets ZWavePair and ZWaveReset.
	 */
	void obtainSupportedDeviceActions(MDHnapMapping mapping) {
		String[] list = (mVirtualDevice == null) ? DEVICE_ACTION_LIST : VIRTUAL_DEVICE_ACTION_LIST;
		
		for (int i = 0, len = list.length; i < len; i++) {
			// The mapping must return an action for each listed name, because getName is called on
			// it right away.
			MDAction act = mapping.getDeviceAction(mDevice, list[i]);
			
			mActions.add(act);
			mActionsMap.put(act.getName(), act);
		}
		
		if (mVirtualDevice == null) {
			// device action
			MDAction wifiActPassword = new WIFIPasswordAction(mDevice, mapping);
			mActions.add(wifiActPassword);
			mActionsMap.put(wifiActPassword.getName(), wifiActPassword);
			
			if (mDevice.getType() == MDBaseDevice.Type.Gateway) {
				MDAction zwavePairAct = mapping.getDeviceAction(mDevice, "ZWavePair");
				mActions.add(zwavePairAct);
				mActionsMap.put(zwavePairAct.getName(), zwavePairAct);
				
				MDAction zwaveResetAct = new ZWaveResetAction(mDevice);
				mActions.add(zwaveResetAct);
				mActionsMap.put(zwaveResetAct.getName(), zwaveResetAct);
			}
		} else {
			// virtual device action

			MDAction act = new ZWaveUnpairAction(mDevice, mVirtualDevice);
			mActions.add(act);
			mActionsMap.put(act.getName(), act);
		}
	}

	public MDDevice getDevice() { return mDevice; }
	
	public boolean isVirtualDevice() { return mVirtualDevice != null; }
	
	public String getMACAddress() {
		return mMacAddress;
	}
	
	public String getIPAddress() {
		return mIPAddress;
	}
	
	public String getProductName() {
		return mModelName;
	}
	
	public int getNodeId() {
		return mId;
	}
	
	public String getFirmware() {
		return mFirmware;
	}
	
	/**
	 * Returns the internal list itself, so changes made by a caller alter this object's actions.
	 */
	@Override
	public List<MDAction> getActions() {
		return mActions;
	}

	/**
	 * Returns null for a name that obtainSupportedDeviceActions did not add.
	 */
	@Override
	public MDAction getAction(String name) {
		return mActionsMap.get(name);
	}

	@Override
	public int numActions() {
		return mActions.size();
	}
}
