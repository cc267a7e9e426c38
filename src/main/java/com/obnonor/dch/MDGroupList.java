/*
 * Wraps an ArrayList of groups and reports additions, removals and wholesale replacement to a
 * listener. Identity lookup accepts only cloud group records, matched on their numeric group ID.
 * Clearing the list also unregisters each group from EventBus; single removals do not.
 */
package com.obnonor.dch;

import com.obnonor.dch.cloud.data.MDCloudGroup;
import com.obnonor.dch.group.MDGroup;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

class MDGroupList {
    private List<MDGroup> mList = new ArrayList<>();
    /**
     * Must not be null: the notify helpers call it without a check, so add, remove and set would
     * throw.
     */
    private OnChangeListener mListener = null;

    public MDGroupList(OnChangeListener listener){
        mListener = listener;
    }

    private void notifyAdded(int index, MDGroup group){
        mListener.onGroupAdded(index, group);
    }

    private void notifyRemoved(int index, MDGroup group){
        mListener.onGroupRemoved(index, group);
    }

    private void notifyChanged(){
        mListener.onGroupChanged();
    }

    /**
     * Returns the live backing list; changes made through it are not reported.
     */
    public List<MDGroup> list(){
        return mList;
    }

    public List<MDGroup> copy(){
        return new ArrayList<>(mList);
    }

    /**
     * Keeps the caller's list as the backing store and fires only the general change callback.
     */
    public void set(List<MDGroup> newList){
        mList = newList;
        notifyChanged();
    }

    public boolean add(MDGroup group){
        boolean result = mList.add(group);
        notifyAdded(mList.size() - 1, group);
        return result;
    }

    public void add(int index, MDGroup group){
        mList.add(index, group);
        notifyAdded(index, group);
    }

    /**
     * No listener callback fires for the cleared groups.
     */
    public void clear(){
        int len = mList.size();
        for(int i=0;i<len;i++){
            // A group out of the list no longer follows device removals.
            EventBus.getDefault().unregister(mList.get(i));
        }
        mList.clear();
    }

    public boolean contains(Object groupIdentity){
        int gid = -1;
        if(groupIdentity instanceof MDCloudGroup)
            gid = ((MDCloudGroup)groupIdentity).group_id;

        // Any other type keeps the sentinel -1 and never matches, as does a cloud group whose ID
        // is negative.
        if(gid < 0)
            return false;

        // Find by group ID
        for(MDGroup group : mList){
            if(group.getId() == gid)
                return true;
        }
        return false;
    }

    public MDGroup get(int index){
        return mList.get(index);
    }

    public int indexOf(Object device){
        return mList.indexOf(device);
    }

    public boolean isEmpty(){
        return mList.isEmpty();
    }

    public Iterator<MDGroup> iterator(){
        return mList.iterator();
    }

    public int lastIndexOf(Object device){
        return mList.lastIndexOf(device);
    }

    public ListIterator<MDGroup> listIterator(){
        return mList.listIterator();
    }

    public ListIterator<MDGroup> listIterator(int index){
        return mList.listIterator(index);
    }

    public MDGroup remove(int index){
        MDGroup group = mList.remove(index);
        notifyRemoved(index, group);
        return group;
    }

    public boolean remove(MDGroup group){
        int idx = indexOf(group);
        // The index is taken before removal, because afterwards it would point at the next
        // element. List.remove drops the first equal group, the same one indexOf found.
        boolean result = mList.remove(group);
        if(result)
            notifyRemoved(idx, group);
        return result;
    }

    public int size(){
        return mList.size();
    }

    public List<MDGroup> subList(int start, int end){
        return mList.subList(start, end);
    }


    // Observer
    public interface OnChangeListener {
        void onGroupAdded(int index, MDGroup group);;
        void onGroupRemoved(int index, MDGroup group);;
        void onGroupChanged();
    }
}
