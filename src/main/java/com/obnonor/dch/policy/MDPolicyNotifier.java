/*
 * A notifier is the actor whose event starts a policy; it adds an event id to the actor's fields,
 * returns that id from getId and writes it into JSON along with an empty event description.
 */
package com.obnonor.dch.policy;

import com.obnonor.dch.cloud.data.MDCloudPolicy;
import com.obnonor.dch.device.MDEvent;
import com.obnonor.dch.device.MDModule;

import org.json.JSONException;
import org.json.JSONObject;

public class MDPolicyNotifier extends MDPolicyActor implements Cloneable {
    private String mEventId;

    public MDPolicyNotifier(MDCloudPolicy.MDCloudPolicyNotifier cloudNotifier) {
        super(cloudNotifier);
        mEventId = cloudNotifier.event_id;
    }

    public MDPolicyNotifier(MDModule module, MDEvent event) {
        super(module);
        mEventId = event.id;
    }

    public MDPolicyNotifier(JSONObject json) throws JSONException {
        super(json);
        // The JSON must also carry event_id, or JSONException is thrown.
        mEventId = json.getString("event_id");
    }

    @Override
    public String getId() {
        return mEventId;
    }

    public void setEvent(MDEvent event) {
        mEventId = event.id;
    }

    @Override
    public JSONObject toJson() {
        JSONObject object = null;
        try {
            object = super.toJson();
            object.put("event_id", mEventId);
            object.put("event_desc", "");
        } catch (JSONException e) {
            e.printStackTrace();
            object = null;
        }

        return object;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
