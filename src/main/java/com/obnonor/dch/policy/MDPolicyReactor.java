/*
 * Models a policy reaction that fires the action named by an event id after a delay. It can be
 * built from a cloud policy record, a module with an event, an event alone, or JSON. Each
 * constructor and setEvent ends with initDescription, which checks MDEventMapping for a general
 * action with that id. A match marks the reactor general, so it can't be edited, counts as online
 * and takes its description from the string looked up by ReflectionUtil. toJson adds the action
 * fields to the parent's JSON.
 */
package com.obnonor.dch.policy;

import com.obnonor.dch.cloud.data.MDCloudPolicy;
import com.obnonor.dch.device.MDEvent;
import com.obnonor.dch.device.MDEventMapping;
import com.obnonor.dch.device.MDModule;

import org.cylatro.utils.ReflectionUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class MDPolicyReactor extends MDPolicyActor implements Cloneable {

	private boolean mIsGeneral;
	protected String mActionId;
	protected int mActionDelay;

	public MDPolicyReactor(MDCloudPolicy.MDCloudPolicyReactor reactor) {
		super(reactor);
		mActionId = reactor.action_id;
		mActionDelay = reactor.delay_action;
		initDescription();
	}

	public MDPolicyReactor(MDModule module, MDEvent event, int delay) {
		super(module);
		mActionId = event.id;
		mActionDelay = delay;
		initDescription();
	}

	public MDPolicyReactor(MDEvent event) {
		// The cast picks the MDModule overload of the parent constructor, so this reactor has no
		// module.
		super((MDModule)null);
		mActionId = event.id;
		mActionDelay = 0;
		initDescription();
	}

	public MDPolicyReactor(JSONObject json) throws JSONException {
		super(json);
		mActionId = json.getString("action_id");
		mActionDelay = json.getInt("delay_action");
		initDescription();
	}

	public String getId() {
		return mActionId;
	}

	/**
	 * Re-runs initDescription because whether the reactor is general depends only on the action
	 * id.
	 */
	public void setEvent(MDEvent event) {
		mActionId = event.id;
		initDescription();
	}
	
	public int getDelay() {
		return mActionDelay;
	}
	
	public void setDelay(int delay) {
		mActionDelay = delay;
	}

	public JSONObject toJson() {
		JSONObject json = null;
		try {
			json = super.toJson();
			json.put("action_id", mActionId);
			// The description is always written empty, whatever mDescription holds.
			json.put("action_desc", "");
			json.put("delay_action", mActionDelay);
			json.put("general", mIsGeneral);
		} catch(JSONException e) {
			e.printStackTrace();
			json = null;
		}
		return json;
	}
	
	public boolean isOnline() {
		// general actions are always treated as online
		return mIsGeneral ? true : super.isOnline();
	}
	
	public boolean canEdit() {
		return !mIsGeneral;
	}
	
	public boolean isGeneral() {
		return mIsGeneral;
	}

	/**
	 * If no general action matches, only the flag is cleared and mDescription keeps whatever value
	 * it already had.
	 */
	public void initDescription() {
		String desc = MDEventMapping.getInstance().getGeneralActionDescription(mActionId);
		if(desc!=null) {
			mIsGeneral = true;
			// For id "12" the looked-up name is "policy_action_12".
			mDescription = ReflectionUtil.getStringByName("policy_action_" + mActionId);
		} else {
			mIsGeneral = false;
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
