/*
 * Models a user group of physical and virtual devices, with a name, an on flag and a Decor made of
 * a color and an image. A group with a non-negative id exists on the cloud. For such a group each
 * change of name, devices or decor goes to MDCloud through the MDManager singleton, and local
 * fields change only once the cloud reports success. A group without an id applies changes at
 * once. Each group registers on EventBus so that devices removed elsewhere in the app are dropped
 * from it. When built from cloud data, group members are resolved against the manager's current
 * device list.
 */
package com.obnonor.dch.group;

import android.graphics.Bitmap;

import com.obnonor.dch.MDManager;
import com.obnonor.dch.cloud.MDCloud;
import com.obnonor.dch.cloud.data.MDCloudGroup;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDVirtualDevice;
import com.obnonor.dch.ui.config.BGImageConfig;
import com.obnonor.lib.utils.LogUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lanlato.utils.Deferred;
import org.lanlato.utils.Promise;

public class MDGroup {
    private static final String TAG = "MDGroup";

    /**
     * -1 marks a group not yet on the cloud; onCloud treats any negative id as local.
     */
    private int mId;
    private String mName;
    private boolean mOn;
    private Decor mDecor;
    /**
     * Membership the cloud has confirmed; contains and getDeviceList read this list.
     */
    private ArrayList<MDBaseDevice> mDeviceList = new ArrayList<>();
    // The list last sent to the cloud, so a change made before the cloud answers builds on it.
    private ArrayList<MDBaseDevice> mRequestedDeviceList = mDeviceList;

    /**
     * Local group with no cloud id, an empty name and the default decor. The isRegistered guard
     * keeps this object from being registered on EventBus twice.
     */
    public MDGroup() {
        mId = -1;
        mName = "";
        mOn = false;
        mDecor = initDefaultDecor();
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * The manager's device list must already be loaded before this runs. JSON entries whose device
     * cannot be found there are silently left out of the group.
     */
    public MDGroup(MDCloudGroup cloudGroup) {
        // Basic
        mId = cloudGroup.group_id;
        mName = cloudGroup.nickname;
        mOn = cloudGroup.group_master;

        // Decor
        if(cloudGroup.image.value != null && cloudGroup.image.value.length() > 0) {
            mDecor = new Decor(this, cloudGroup.color, cloudGroup.image.type, cloudGroup.image.value);
        } else {
            mDecor = initDefaultDecor();
        }

        String jsonDevices = cloudGroup.devices;
        if(jsonDevices != null && jsonDevices.length() > 0) {
            try {
                JSONArray deviceJsonArray = new JSONArray(jsonDevices);
                for(int i = 0; i < deviceJsonArray.length(); i ++) {
                    JSONObject deviceJsonObj = deviceJsonArray.getJSONObject(i);
                    MDBaseDevice deviceInGroup = getDevice(deviceJsonObj);
                    if(deviceInGroup != null) {
                        mDeviceList.add(deviceInGroup);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Removal events arrive on the main thread. removeDevice ignores devices that are not members,
     * but for a member it pushes a new list to the cloud when the group is on the cloud.
     */
    public void onEventMainThread(MDManager.EventDeviceRemoved evt) {
        LogUtil.d(TAG, "Device removed: " + evt.device.getDisplayName());
        removeDevice(evt.device);
    }

    public void onEventMainThread(MDDevice.EventVirtualDeviceRemoved evt) {
        LogUtil.d(TAG, "Device removed: " + evt.virDevice.getDisplayName());
        removeDevice(evt.virDevice);
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public boolean isOn() {
        return mOn;
    }

    public Decor getDecor() {
        return mDecor;
    }

    public ArrayList<MDBaseDevice> getDeviceList() {
        return mDeviceList;
    }

    public void setId(int id) {
        mId = id;
    }

    /**
     * On the cloud the name changes only after the cloud confirms; a failure leaves the old name
     * and rejects with the cloud's exception. A local group renames at once.
     */
    public Promise<Boolean> setName(final String name) {
        final Deferred<Boolean> deferred = new Deferred<>();

        if (onCloud()) {
            MDCloud cloud = MDManager.getInstance().getCloud();
            Promise<Boolean> setResult = cloud.setGroupName(this, name);
            setResult.done(new Promise.Done<Boolean>() {
                @Override
                public void onDone(Boolean result) {
                    mName = name;
                    deferred.resolve(true);
                }
            }).fail(new Promise.Fail() {
                @Override
                public void onFail(Exception e) {
                    deferred.reject(e);
                }
            });
        } else {
            mName = name;
            deferred.resolve(true);
        }
        return deferred.promise();
    }

    /*
     * Internal Method
     */

    private Decor initDefaultDecor() {
        // Default decor for new groups: the gray theme color and a predefined image with value
        // "200".
        return new Decor(this, BGImageConfig.BGColor.GRAY.getColorString(), Decor.ImageSource.PREDEFINED.ordinal(), "200");
    }

    /*
     * Device Management
     */

    public boolean contains(MDBaseDevice target) {
        return mDeviceList.contains(target);
    }

    /**
     * Membership is checked against the confirmed list, but the new list is copied from the
     * requested list so a change still waiting on the cloud is kept. Example: A is pending; adding
     * B sends [A, B]. Copying also leaves the list held in mDeviceList unchanged.
     */
    public void addDevice(MDBaseDevice device) {
        if(!contains(device)) {
            ArrayList<MDBaseDevice> newDeviceList = new ArrayList<>(mRequestedDeviceList);
            newDeviceList.add(device);
            setDevice(newDeviceList);
        } else {
            LogUtil.e(TAG, "Add device to group failed, device to add already exists in group");
        }
    }

    public Promise<Boolean> removeDevice(MDBaseDevice device) {
        final Deferred<Boolean> deferred = new Deferred<>();
        if(contains(device)) {
            ArrayList<MDBaseDevice> newDeviceList = new ArrayList<>(mRequestedDeviceList);
            newDeviceList.remove(device);
            // then forwards setDevice's outcome to the returned promise. A device that is not a
            // member resolves false without any cloud call.
            setDevice(newDeviceList).then(deferred);
        } else {
            LogUtil.e(TAG, "Remove device from " + mName + "group failed, device to remove not found in group");
            deferred.resolve(false);
        }
        return deferred.promise();
    }

    /**
     * The list passed in is stored as is, without a copy. On the cloud it becomes the requested
     * list right away, so the next add or remove builds on it. It becomes the confirmed list only
     * on success. On failure the requested list rolls back to the confirmed one. A local group
     * sets both lists at once.
     */
    public Promise<Boolean> setDevice(final ArrayList<MDBaseDevice> deviceList) {
        final Deferred<Boolean> deferred = new Deferred<>();

        if (onCloud()) {
            mRequestedDeviceList = deviceList;
            MDCloud cloud = MDManager.getInstance().getCloud();
            cloud.setGroupDevice(this, deviceList).done(new Promise.Done<Boolean>() {
                @Override
                public void onDone(Boolean result) {
                    mDeviceList = deviceList;
                    deferred.resolve(true, true);
                }
            }).fail(new Promise.Fail() {
                @Override
                public void onFail(Exception e) {
                    LogUtil.e(TAG, "Add Group Device Failed " + e.getLocalizedMessage());
                    mRequestedDeviceList = mDeviceList;
                    deferred.reject(e, true);
                }
            });
        } else {
            mDeviceList = mRequestedDeviceList = deviceList;
            deferred.resolve(true, true);
        }
        return deferred.promise();
    }

    /*
     * Internal Common
     */

    public boolean onCloud() {
        return mId >= 0;
    }

    /**
     * Looks up the physical device whose ID equals "did". If "vm_mg_id" is non-empty, it must be
     * decimal text for Integer.parseInt, and the method returns the device's virtual device with
     * that id. Example: {"did":"X","vm_mg_id":"2"} returns virtual device 2 of X. The result is
     * null when either lookup fails.
     */
    private MDBaseDevice getDevice(JSONObject deviceJsonObj) throws JSONException {
        MDDevice device = null;
        String did = deviceJsonObj.getString("did");
        String virtualMgId = deviceJsonObj.optString("vm_mg_id");

        List<MDDevice> deviceList = MDManager.getInstance().getDeviceList();
        Iterator iterator = deviceList.iterator();
        while(iterator.hasNext()) {
            MDDevice deviceCandidate = (MDDevice)iterator.next();
            if(deviceCandidate.getDeviceID() != null && deviceCandidate.getDeviceID().equals(did)) {
                device = deviceCandidate;
                break;
            }
        }

        if(device != null) {
            if(virtualMgId == null || virtualMgId.length() <= 0) {
                return device;
            } else {
                int virMgId = Integer.parseInt(virtualMgId);
                List<MDVirtualDevice> virtualDeviceList = device.getDevices();
                if(virtualDeviceList != null) {
                    Iterator virtualDeviceIterator = virtualDeviceList.iterator();
                    while(virtualDeviceIterator.hasNext()) {
                        MDVirtualDevice virtualDevice = (MDVirtualDevice) virtualDeviceIterator.next();
                        if(virtualDevice.getId() == virMgId) {
                            return virtualDevice;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Two groups with the same id are equal unless that id is -1; otherwise equality falls back to
     * identity. Example: two objects with id 5 are equal, while two with id -1 are equal only if
     * they are the same object.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof MDGroup) {
            MDGroup group = (MDGroup)o;
            if(group.getId() != -1 && group.getId() == getId()) {
                return true;
            }
        }
        return super.equals(o);
    }

    /*
     * Decor
     */

    public static class Decor {
        /**
         * The owning group; setDecor reads its onCloud to choose between a cloud update and a
         * local one.
         */
        public MDGroup group;
        public String  color;
        public ImageSource imgSource;
        public String imgValue;

        /**
         * imgType is the numeric code that fromCode maps to an ImageSource.
         */
        Decor(MDGroup group, String color, int imgType, String imgValue) {
            this.group = group;
            this.color = color;
            this.imgSource = ImageSource.fromCode(imgType);
            this.imgValue = imgValue;
        }

        /**
         * Builds a decor with a PREDEFINED source whose value is iconId, and applies it together
         * with the new color.
         */
        public Promise<Boolean> setIcon(String iconId, final String color) {
            Decor newDecor = new Decor(group, color, Decor.ImageSource.PREDEFINED.ordinal(), iconId);
            return setDecor(newDecor);
        }

        /**
         * The bitmap upload runs even for a local group. The returned string becomes the URL image
         * value, which setDecor then applies. A failure in either step rejects the returned
         * promise.
         */
        public Promise<Boolean> setIcon(Bitmap icon, final String color) {
            final Deferred<Boolean> deferred = new Deferred<>();
            MDCloud cloud = MDManager.getInstance().getCloud();
            Promise<String> uploadGroupIconResult = cloud.uploadGroupIcon(icon);
            uploadGroupIconResult.done(new Promise.Done<String>() {
                @Override
                public void onDone(String result) {
                    final Decor newDecor = new Decor(group, color, Decor.ImageSource.URL.ordinal(), result);
                    setDecor(newDecor).done(new Promise.Done<Boolean>() {
                        @Override
                        public void onDone(Boolean result) {
                            deferred.resolve(true);
                        }
                    }).fail(new Promise.Fail() {
                        @Override
                        public void onFail(Exception e) {
                            deferred.reject(e);
                        }
                    });
                }
            }).fail(new Promise.Fail() {
                @Override
                public void onFail(Exception e) {
                    deferred.reject(e);
                }
            });
            return deferred.promise();
        }

        /**
         * The new values are copied into this Decor rather than replacing the object, so anyone
         * holding it from getDecor sees the change. On the cloud the copy happens only after
         * success.
         */
        private Promise<Boolean> setDecor(final Decor newDecor) {
            final Deferred<Boolean> deferred = new Deferred<>();

            if (group.onCloud()) {
                MDCloud cloud = MDManager.getInstance().getCloud();
                Promise<Boolean> setResult = cloud.setGroupDecor(newDecor);
                setResult.done(new Promise.Done<Boolean>() {
                    @Override
                    public void onDone(Boolean result) {
                        color = newDecor.color;
                        imgSource = newDecor.imgSource;
                        imgValue = newDecor.imgValue;
                        deferred.resolve(true);
                    }
                }).fail(new Promise.Fail() {
                    @Override
                    public void onFail(Exception e) {
                        deferred.reject(e);
                    }
                });
            } else {
                color = newDecor.color;
                imgSource = newDecor.imgSource;
                imgValue = newDecor.imgValue;
                deferred.resolve(true);
            }
            return deferred.promise();
        }

        /**
         * Codes come from ordinal(): URL is 0 and PREDEFINED is 1. initDefaultDecor and setIcon
         * pass ordinal() while fromCode maps fixed numbers, so reordering the constants would
         * change what stored codes mean.
         */
        public enum ImageSource {
            URL,
            PREDEFINED;

            /**
             * Any code other than 0 or 1 falls back to PREDEFINED; for example, 7 gives
             * PREDEFINED.
             */
            static ImageSource fromCode(int code) {
                ImageSource imgSrc;
                switch (code) {
                    case 0:
                        imgSrc = URL;
                        break;
                    case 1:
                        imgSrc = PREDEFINED;
                        break;
                    default:
                        imgSrc = PREDEFINED;
                        break;
                }
                return imgSrc;
            }
        }
    }

}
