/*
 * Base for a policy participant identified by a device id, an optional virtual device id and a
 * module id. It can be built from a cloud record, a module or JSON, and toJson writes it back
 * under the same six keys. Subclasses supply getId. Device, base device and module are resolved
 * live on each call: getDevice scans the MDManager device list, getBaseDevice narrows to a virtual
 * device when one is named, and getModule asks that base device for the module by numeric id.
 */
package com.obnonor.dch.policy;

import com.obnonor.dch.MDManager;
import com.obnonor.dch.cloud.data.MDCloudPolicy;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDModule;
import com.obnonor.dch.device.MDVirtualDevice;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MDPolicyActor {
    private String mDid;
    private String mVirtualDeviceId;
    private String mMac;
    private String mModuleId;
    private String mModuleType;
    private String mModuleSubType;

    protected String mDescription;

    private MDModule mModule;

    public MDPolicyActor(MDCloudPolicy.MDCloudPolicyActor cloudActor) {
        mDid = cloudActor.did;
        mVirtualDeviceId = cloudActor.vm_mg_id;
        mMac = cloudActor.mac;
        mModuleId = cloudActor.module_id;
        mModuleType = cloudActor.module_type;
        mModuleSubType = cloudActor.sub_type;
        // The module is looked up right away, so it is null if the device list does not yet hold
        // the device.
        mModule = getModule();
    }

    public MDPolicyActor(MDModule module) {
        if(module != null) {
            mModule = module;
            mDid = mModule.getDevice().getDeviceID();
            MDVirtualDevice virtualDevice = mModule.getVirtualDevice();
            if(virtualDevice != null) {
                mVirtualDeviceId = virtualDevice.getId() + "";
            } else {
                // The empty string marks a module on the physical device itself, which
                // getBaseDevice then returns.
                mVirtualDeviceId = "";
            }
            mMac = mModule.getDevice().getMACAddress();
            mModuleId = mModule.getId() + "";
            mModuleType = mModule.getType();
            mModuleSubType = mModule.getSubType();
        }
        else {
            // A null module gives empty strings everywhere, including an empty virtual id.
            mModule = null;
            mDid = "";
            mVirtualDeviceId = "";
            mMac = "";
            mModuleId = "";
            mModuleType = "";
            mModuleSubType = "";
        }
    }

    /**
     * Each key must be present, or getString throws JSONException.
     */
    public MDPolicyActor(JSONObject json) throws JSONException {
        mDid = json.getString("did");
        mVirtualDeviceId = json.getString("vm_mg_id");
        mMac = json.getString("mac");
        mModuleId = json.getString("module_id");
        mModuleType = json.getString("module_type");
        mModuleSubType = json.getString("sub_type");
        mModule = getModule();
    }

    public JSONObject toJson() {
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("did", mDid);
            object.put("vm_mg_id", mVirtualDeviceId);
            object.put("mac", mMac);
            object.put("module_id", mModuleId);
            object.put("module_type", mModuleType);
            object.put("sub_type", mModuleSubType);
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns null rather than a partly filled object.
            object = null;
        }

        return object;
    }

    public abstract String getId();

    /**
     * False when the device or the virtual device cannot be found.
     */
    public boolean isOnline() {
        if(getBaseDevice() != null) { return getBaseDevice().isOnline(); }

        return false;
    }

    public MDDevice getDevice() {
        MDDevice result = null;
        List<MDDevice> deviceList = MDManager.getInstance().getDeviceList();
        for(MDDevice d : deviceList) {
            if(d.getDeviceID() != null && d.getDeviceID().equals(mDid)) {
                result = d;
                break;
            }
        }
        return result;
    }

    public MDBaseDevice getBaseDevice() {
        MDBaseDevice result = null;
        MDDevice mdDevice = getDevice();
        if (mdDevice != null) {
            // A non-empty virtual id must parse as an int, or Integer.parseInt throws
            // NumberFormatException; when no virtual device matches, the result stays null.
            if (mVirtualDeviceId != null && mVirtualDeviceId.length() > 0) {
                int virtualDeviceId = Integer.parseInt(mVirtualDeviceId);
                List<MDVirtualDevice> dList = mdDevice.getDevices();
                if (dList != null) {
                    for (MDVirtualDevice d : dList) {
                        if (d.getId() == virtualDeviceId) {
                            result = d;
                            break;
                        }
                    }
                }
            } else {
                result = mdDevice;
            }
        }
        return result;
    }

    public MDModule getModule() {
        MDModule result = null;
        MDBaseDevice baseDevice = getBaseDevice();
        if(baseDevice != null) {
            // Parses mModuleId on each call, so it must hold digits once a base device is found.
            int moduleId = Integer.parseInt(mModuleId);
            result = baseDevice.getModule(moduleId);
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}
