/*
 * Represents one module of a device, built either from a cloud record or from a JSON spec and
 * written back as JSON by toCache in the layout fromJSON reads. It keeps a back reference to the
 * owning device, an optional virtual device set later, and an ordered action list together with a
 * name index, both filled by addAction. getBaseDevice chooses where the module's actions belong:
 * the virtual device when one is set, otherwise the owning device.
 */
package com.obnonor.dch.device;

import com.obnonor.dch.cloud.data.MDCloudDevice;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDModule implements MDActionContainer {
  private final static String TAG = "MDModule";

  // Module Param in JSON
  private static final String PARAM_ID = "ModuleID";
  private static final String PARAM_NICK_NAME = "ModuleNickName";
  private static final String PARAM_ROLE = "ModuleCat";
  private static final String PARAM_TYPE = "ModuleType";
  private static final String PARAM_SUB_TYPE = "ModuleSubType";
  private static final String PARAM_IS_BUILTIN = "IsBuiltIn";
  private static final String PARAM_CONNECTION_TYPE = "ModuleConnType";
  private static final String PARAM_GROUP_IDS = "ModuleGroupID";

  private static final String JSON_VIRTUAL_DEVICE = "JsonVirtualDevice";

  public static enum Role {
    Notifier,
    Reactor,
    Both,
    None;

    /**
     * Matches the exact, case-sensitive name; any other text gives null, and a null argument
     * throws NullPointerException.
     */
    public static Role fromString(final String str) {
      return str.equals("Notifier") ? Notifier :
             str.equals("Reactor") ? Reactor :
             str.equals("Both") ? Both :
             str.equals("None") ? None : null;
    }
  }

  public static enum ConnectionType {
    NotAvailable,
    Bluetooth,
    ZWave,
    ZigBee,
    WIFI,
    ANT,
    Ethernet,
    PLC,
    USB,
    Others;

    /**
     * Accepts the display spellings that toString produces, so "Z-Wave" gives ZWave; unknown text
     * gives null.
     */
    public static ConnectionType fromString(final String str) {
      return str.equals("Not Available") ? NotAvailable :
             str.equals("Bluetooth") ? Bluetooth :
             str.equals("Z-Wave") ? ZWave :
             str.equals("ZigBee") ? ZigBee :
             str.equals("WiFi") ? WIFI :
             str.equals("ANT") ? ANT :
             str.equals("Ethernet") ? Ethernet :
             str.equals("PLC") ? PLC :
             str.equals("USB") ? USB :
             str.equals("Others") ? Others : null;
    }

    @Override
    public String toString() {
      // Each constant maps to the spelling fromString accepts, so the two round-trip for every
      // constant.
      return this == NotAvailable ? "Not Available" :
             this == Bluetooth ? "Bluetooth" :
             this == ZWave ? "Z-Wave" :
             this == ZigBee ? "ZigBee" :
             this == WIFI ? "WiFi" :
             this == ANT ? "ANT" :
             this == Ethernet ? "Ethernet" :
             this == PLC ? "PLC" :
             this == USB ? "USB" :
             this == Others ? "Others" : null;

    }
  }

  // reference to device which owns this module
  private MDDevice mDevice = null;
  // reference to virtual device which owns this module
  private MDVirtualDevice mVirtualDevice = null;

  private int mID;

  private String mNickName;
  private Role mRole;

  private String mType;
  private String mSubType;

  private boolean mIsBuiltin;
  private ConnectionType mConnectionType;

  private List<Integer> mGroupIds;

  /**
   * mActions keeps insertion order for getActions and mActionsMap serves getAction by name;
   * addAction updates both, so they hold the same actions.
   */
  private List<MDAction> mActions = new ArrayList<MDAction>();
  private Map<String, MDAction> mActionsMap = new HashMap<String, MDAction>();

  private MDModule() {
  }

  /**
   * Group ids are not set here, so mGroupIds stays null, which toCache writes as an empty array.
   * Only an isbuiltin value of 1 counts as built-in, and the role is null when the category is not
   * one of the four names.
   */
  static MDModule fromCloud(final MDCloudDevice.MDCloudDeviceModule cloudModule,
                                  final MDDevice parent) {
    final MDModule module = new MDModule();
    module.mDevice = parent;

    module.mID = cloudModule.module_id;
    module.mNickName = cloudModule.nickname;
    module.mRole = Role.fromString(cloudModule.cat);
    module.mType = cloudModule.type;
    module.mSubType = cloudModule.subtype;
    module.mIsBuiltin = cloudModule.isbuiltin == 1;
    // TODO: find a way to get connection type using JSON..
    module.mConnectionType = ConnectionType.Others;

    return module;
  }

  /**
   * ModuleID must be a numeric string. IsBuiltIn is true only for the text "true" in any case. A
   * missing group id array gives an empty list, and ids that fail to parse as ints are logged and
   * skipped.
   */
  public static MDModule fromJSON(final JSONObject spec,
                                  final MDDevice parent)
                                  throws JSONException {
    final MDModule module = new MDModule();
    module.mDevice = parent;

    module.mID = Integer.parseInt(spec.getString(PARAM_ID));
    module.mNickName = spec.getString(PARAM_NICK_NAME);
    module.mRole = Role.fromString(spec.getString(PARAM_ROLE));
    module.mType = spec.getString(PARAM_TYPE);
    module.mSubType = spec.getString(PARAM_SUB_TYPE);
    module.mIsBuiltin = Boolean.parseBoolean(spec.getString(PARAM_IS_BUILTIN));
    module.mConnectionType = ConnectionType.fromString(spec.getString(PARAM_CONNECTION_TYPE));
    final JSONArray specGroupIdsJSON = spec.optJSONArray(PARAM_GROUP_IDS);
    module.mGroupIds = new ArrayList<Integer>();
    final int len = specGroupIdsJSON != null ? specGroupIdsJSON.length() : 0;
    for (int i = 0; i < len; ++i) {
      try {
        final Integer id = specGroupIdsJSON.getInt(i);
        module.mGroupIds.add(id);
      } catch (JSONException e) {
        LogUtil.w(TAG, "Failed to parse module group id as INT: " + e.getMessage());
      }
    }

    return module;
  }

  public JSONObject toCache() {
    final JSONObject json = new JSONObject();
    try {
      // The id is written as a string so that fromJSON can read it back with getString and
      // Integer.parseInt.
      json.put(PARAM_ID, Integer.toString(mID));
      if (mNickName != null) {
        json.put(PARAM_NICK_NAME, mNickName);
      } else {
        json.put(PARAM_NICK_NAME, JSONObject.NULL);
      }
      json.put(PARAM_ROLE, mRole.name());
      json.put(PARAM_TYPE, mType);
      json.put(PARAM_SUB_TYPE, mSubType);
      json.put(PARAM_IS_BUILTIN, mIsBuiltin);
      json.put(PARAM_CONNECTION_TYPE, mConnectionType);
      final JSONArray groupIdsJson = new JSONArray();
      if (mGroupIds != null) {
        for (Integer i : mGroupIds) {
          groupIdsJson.put(i.toString());
        }
      }
      json.put(PARAM_GROUP_IDS, groupIdsJson);
    } catch (JSONException e) {
      LogUtil.w(TAG, "Failed to serialize module property: " + e.getMessage());
    }
    return json;
  }

  public void setVirtualDevice(final MDVirtualDevice virtualDevice) {
    mVirtualDevice = virtualDevice;
  }

  /**
   * An action whose name is already present is ignored, so the first action registered under a
   * name is kept.
   */
  void addAction(final MDAction action) {
    if (!mActionsMap.containsKey(action.getName())) {
      mActions.add(action);
      mActionsMap.put(action.getName(), action);
    }
  }

  public MDDevice getDevice() {
    return mDevice;
  }

  public MDVirtualDevice getVirtualDevice() {
    return mVirtualDevice;
  }

  /**
   * Returns null when no owning device is set, even if a virtual device is.
   */
  public MDBaseDevice getBaseDevice() {
    MDBaseDevice device = null;

    device = getDevice();
    if (device != null) {
      LogUtil.d(TAG, "device: " + getDevice().getDisplayName());
      if (getVirtualDevice() != null) {
        LogUtil.d(TAG, "virtual device: " + getVirtualDevice().getDisplayName());
        device = getVirtualDevice();
      }
    }

    return device;
  }

  public int getId() {
    return mID;
  }

  public String getDisplayName() {
    return mNickName;
  }

  public String getType() {
    return mType;
  }

  public String getSubType() {
    return mSubType;
  }

  public Role getRole() {
    return mRole;
  }

  public boolean isBuiltin() {
    return mIsBuiltin;
  }

  public ConnectionType getConnectionType() {
    return mConnectionType;
  }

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

  @Override
  public boolean equals(Object obj) {
    // Two modules are equal when they share an id and their owning devices are equal; otherwise
    // equality falls back to identity.
    if (obj instanceof MDModule) {
      MDModule other = (MDModule) obj;
      if (other.mID == this.mID && other.mDevice.equals(this.mDevice)) {
        return true;
      }
    }
    return super.equals(obj);
  }

  @Override
  public int hashCode() {
    // Uses only the id, which agrees with equals because equal modules always share an id.
    return mID;
  }
}
