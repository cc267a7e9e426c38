/*
 * Wraps an ArrayList of devices and reports additions, removals and wholesale replacement to one
 * optional listener. Lookups accept several identity types: device objects, node objects and plain
 * strings are matched by MAC address, while a cloud device record is matched by its device ID or
 * its MAC. Changes made through list(), iterators or subList bypass the listener; only the add,
 * remove and set methods of this class send notifications.
 */
package com.obnonor.dch;

import com.obnonor.dch.cloud.data.MDCloudDevice;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

class MDDeviceList {
    private List<MDDevice> mList = new ArrayList<>();
    /**
     * May be null; every notify helper checks it first.
     */
    private OnChangeListener mListener = null;

    public MDDeviceList(OnChangeListener listener){
        mListener = listener;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        mListener = listener;
    }

    private void notifyAdded(int index, MDDevice device){
        if(mListener != null)
            mListener.onDeviceAdded(index, device);
    }

    private void notifyRemoved(int index, MDDevice device){
        if(mListener != null)
            mListener.onDeviceRemoved(index, device);
    }

    private void notifyChanged(){
        if(mListener != null)
            mListener.onDeviceListChanged();
    }

    /**
     * Returns the live backing list, not a copy; use copy() for a snapshot that later changes
     * cannot affect.
     */
    public List<MDDevice> list(){
        return mList;
    }

    public List<MDDevice> copy(){
        return new ArrayList<>(mList);
    }

    /**
     * Adopts the caller's list itself as the backing store, so the two stay shared. Only the
     * general change callback fires, not per-item ones.
     */
    public void set(List<MDDevice> newList){
        mList = newList;
        notifyChanged();
    }

    public boolean add(MDDevice device){
        boolean result = mList.add(device);
        // Appending puts the item at the end, so its index is the new size minus one: 3 after
        // adding to a list of 3.
        notifyAdded(mList.size() - 1, device);
        return result;
    }

    public void add(int index, MDDevice device){
        mList.add(index, device);
        notifyAdded(index, device);
    }

    /**
     * The node is converted to a device before it is stored.
     */
    public boolean add(MDNode node){
        return add(node.toDevice());
    }

    /**
     * Empties the list without notifying the listener.
     */
    public void clear(){
        int len = mList.size();
        for(int i=0;i<len;i++){
        }
        mList.clear();
    }

    public boolean contains(Object deviceIdentity){
        String mac = null;
        String did = null;
        if(deviceIdentity instanceof MDDevice)
            mac = ((MDDevice)deviceIdentity).getMACAddress();
        else if (deviceIdentity instanceof  MDNode)
            mac = ((MDNode)deviceIdentity).getMACAddress();
        else if (deviceIdentity instanceof String) {
            mac = (String) deviceIdentity;
        }else if(deviceIdentity instanceof MDCloudDevice){
            did = ((MDCloudDevice)deviceIdentity).did;
            mac = ((MDCloudDevice)deviceIdentity).mac;
        }

        // An unsupported type, or one that carries no identifier, never matches.
        if((mac == null) && (did == null))
            return false;

        // Match by device ID or MAC address
        for(MDDevice device : mList){
            // A cloud record with ID "A" and MAC "M" matches a stored device whose ID is "A" even
            // if its MAC differs, and otherwise a device with MAC "M". For any other input did
            // stays null, so only the MAC comparison can succeed.
            if((device.getDeviceID() != null) && device.getDeviceID().equals(did))
                return true;
            else if(device.getMACAddress().equals(mac))
                return true;
        }
        return false;
    }

    public MDDevice get(int index){
        return mList.get(index);
    }

    /**
     * Returns the first device whose ID equals the argument, skipping devices without an ID; null
     * when none match.
     */
    public MDDevice getByDID(String did){
        for(MDDevice device : mList){
            if((device.getDeviceID() != null) && device.getDeviceID().equals(did))
                return device;
        }
        return null;
    }

    /**
     * Follows the same identity rules as contains, but returns the first matching device or null.
     */
    public MDDevice get(Object deviceIdentity){
        String mac = null;
        String did = null;
        if(deviceIdentity instanceof MDDevice)
            mac = ((MDDevice)deviceIdentity).getMACAddress();
        else if (deviceIdentity instanceof  MDNode)
            mac = ((MDNode)deviceIdentity).getMACAddress();
        else if (deviceIdentity instanceof String) {
            mac = (String) deviceIdentity;
        }else if(deviceIdentity instanceof MDCloudDevice){
            did = ((MDCloudDevice)deviceIdentity).did;
            mac = ((MDCloudDevice)deviceIdentity).mac;
        }

        if((mac == null) && (did == null))
            return null;

        // Match by device ID or MAC address
        for(MDDevice device : mList){
            if(((device.getDeviceID() != null) && device.getDeviceID().equals(did))
                    || device.getMACAddress().equals(mac))
                return device;
        }
        return null;
    }

    /**
     * Uses equals on the stored devices, unlike get and contains, which compare identifiers.
     */
    public int indexOf(Object device){
        return mList.indexOf(device);
    }

    public boolean isEmpty(){
        return mList.isEmpty();
    }

    public Iterator<MDDevice> iterator(){
        return mList.iterator();
    }

    public int lastIndexOf(Object device){
        return mList.lastIndexOf(device);
    }

    public ListIterator<MDDevice> listIterator(){
        return mList.listIterator();
    }

    public ListIterator<MDDevice> listIterator(int index){
        return mList.listIterator(index);
    }

    public MDDevice remove(int index){
        MDDevice node = mList.remove(index);
        notifyRemoved(index, node);
        return node;
    }

    /**
     * Removes the first equal element and reports the index it held before removal.
     */
    public boolean remove(Object device){
        int idx = indexOf(device);
        if(idx < 0)
            return false;
        MDDevice node = mList.remove(idx);
        notifyRemoved(idx, node);
        return true;
    }

    public int size(){
        return mList.size();
    }

    public List<MDDevice> subList(int start, int end){
        return mList.subList(start, end);
    }

    public void setOnline(MDDevice device, boolean online) {
    }

    // Observer
    public interface OnChangeListener {
        /**
         * Called after the device has been inserted at the given index.
         */
        void onDeviceAdded(int index, MDDevice device);
        void onDeviceRemoved(int index, MDDevice device);
        void onDeviceListChanged();
    }
}
