/*
 * A camera reactor that stands for a group of consecutive cloud reactor entries: each constructor
 * puts the reactor itself first in its group list, and the later members are plain reactors. The
 * action id and the event come from the second member when there is one. Delays are applied to
 * every member, and toJsonArray writes one JSON object per member, in order.
 */
package com.obnonor.dch.policy;

import com.obnonor.dch.cloud.data.MDCloudPolicy;
import com.obnonor.dch.device.MDEvent;
import com.obnonor.dch.device.MDModule;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDPolicyCameraReactor extends MDPolicyReactor {
    private ArrayList<MDPolicyReactor> mGroupReactorList;

    public MDPolicyCameraReactor(MDCloudPolicy.MDCloudPolicyReactor cloudReactor) {
        super(cloudReactor);
        mGroupReactorList = new ArrayList<>();
        mGroupReactorList.add(this);
    }

    public MDPolicyCameraReactor(MDModule module, MDEvent event, int delay){
        super(module, event, delay);
        mGroupReactorList = new ArrayList<>();
        mGroupReactorList.add(this);
    }

    /**
     * The first object builds this reactor, and each further object becomes a plain member.
     */
    public MDPolicyCameraReactor(JSONObject... groupObject) throws JSONException{
        super(groupObject[0]);
        mGroupReactorList = new ArrayList<>();
        mGroupReactorList.add(this);
        for(int i=1;i<groupObject.length;i++){
            this.addReactorInGroupList(new MDPolicyReactor(groupObject[i]));
        }
    }

    @Override
    public void setDelay(int delay) {
        mActionDelay = delay;
        // Starts at 1 because index 0 is this object, and calling its overridden setDelay would
        // recurse without end.
        for(int i=1;i<mGroupReactorList.size();i++){
            MDPolicyReactor r = mGroupReactorList.get(i);
            r.setDelay(delay);
        }
    }

    @Override
    public String getId() {
        return getActionId();
    }

    @Override
    public void setEvent(MDEvent event) {
        // The group's event is its action, the member getActionId reads.
        if (mGroupReactorList.size() > 1) {
            mGroupReactorList.get(1).setEvent(event);
        } else {
            super.setEvent(event);
        }
    }

    public JSONArray toJsonArray() {
        JSONArray reactor_json_array = new JSONArray();
        for(MDPolicyReactor reactor : mGroupReactorList){
            reactor_json_array.put(reactor.toJson());
        }
        return reactor_json_array;
    }

    public MDPolicyCameraReactor copyReactor(){
        MDPolicyCameraReactor clone = null;
        try {
            // super.clone copies the group list reference, so a new list is built with the clone
            // first, followed by clones of the other members; null is returned if cloning is not
            // supported.
            clone = (MDPolicyCameraReactor)super.clone();
            clone.mGroupReactorList = new ArrayList<>();
            clone.mGroupReactorList.add(clone);
            for(int i=1;i<mGroupReactorList.size();i++){
                clone.mGroupReactorList.add((MDPolicyReactor)mGroupReactorList.get(i).clone());
            }
        } catch (CloneNotSupportedException e){
            e.printStackTrace();
            clone = null;
        }

        return clone;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyReactor();
    }

    public void addReactorInGroupList(MDPolicyReactor... reactor){
        for(MDPolicyReactor r: reactor){
            mGroupReactorList.add(r);
        }
    }

    public ArrayList<MDPolicyReactor> getReactorGroup(){
        return mGroupReactorList;
    }

    public String getActionId() {
        // Example: a group of this reactor plus one member gives that member's id, while a lone
        // camera gives its own mActionId.
        MDPolicyReactor reactor = (mGroupReactorList.size() > 1) ? mGroupReactorList.get(1) : null;

        return (reactor != null) ? reactor.getId() : mActionId;
    }
}
