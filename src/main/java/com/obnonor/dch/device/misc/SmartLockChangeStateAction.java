/*
 * Builds the SetLockMechanism request that asks a device to change its lock state, and reads back
 * the WaitTime the device returns. Only the Set verb produces a request; for any other verb
 * customHNAPCall returns null. On an OK reply the callback stores WaitTime in mWaitTimeStr and
 * returns it as the result value, and every other reply is reported as an ERROR with a null value.
 */
package com.obnonor.dch.device.misc;

import com.obnonor.dch.MDManager;
import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDProperty;
import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.dch.hnap.MDHnapBody;
import com.obnonor.dch.hnap.MDHnapException;
import com.obnonor.dch.hnap.MDHnapProperty;
import com.obnonor.lib.utils.LogUtil;

import java.util.Map;

public class SmartLockChangeStateAction extends MDAction {
	private static final String TAG = "SmartLockChangeStateAction";
	
	private static final String HNAP_WAIT_TIME = "WaitTime";
	private static final String HNAP_CONTROLLER = "Controller";
	private static final String HNAP_LOCK_STATE = "LockState";
	private static final String HNAP_MODULE_ID = "ModuleID";
        	    
	private static final String SET_LOCK_MECHANISM = "SetLockMechanism";
	
	/**
	 * WaitTime string from the last OK Set reply; it is null until one arrives, and a failed reply
	 * leaves the previous value in place.
	 */
	private String mWaitTimeStr = null;
	
	public SmartLockChangeStateAction(MDDevice device) {
		super(device, null);
		mName = "SmartLockChangeState";
		mHnap = "LockMechanism";
	}
	

	@Override
	protected MDHnap customHNAPCall(MDHnap.Verb verb, Object value, Map<String,Object> extra) {
		
        MDHnap call = null;
		try {
			switch (verb) {
			case Set:
	            call = MDHnap.build(getDevice(), SET_LOCK_MECHANISM).setDebug(true);
	            
	            call.addProperty(new MDHnapProperty(HNAP_MODULE_ID, MDProperty.Type.INT, getModuleId()));
	        	// The requested state comes from extra under the LockState key, so extra must be
	        	// non-null for Set; a missing key passes null as the property value.
	        	call.addProperty(new MDHnapProperty(HNAP_LOCK_STATE, MDProperty.Type.STRING, extra.get(HNAP_LOCK_STATE)));
	        	call.addProperty(new MDHnapProperty(HNAP_CONTROLLER, MDProperty.Type.STRING, MDManager.getInstance().getCloud().getMobileId()));
	        	
	            break;
			}
		} catch (MDHnapException e) {
			LogUtil.w(TAG, "Failed to build HNAP call: " + e.getLocalizedMessage());
		}
        return call;
	}
	
	@Override
	protected CustomHNAPCallbackResult customHNAPCallback(MDHnap call) {
		MDHnap.Result result = call.getResult();
		// Preset to ERROR with no value so that any verb other than Set, or a non-OK status, falls
		// through as a failure.
		CustomHNAPCallbackResult cbResult = new CustomHNAPCallbackResult(new MDHnap.Result(MDHnap.Result.Status.ERROR), null);
		
		switch (call.getVerb()) {
		case Set:
			LogUtil.i(TAG, "Got result from " + call.getSoapAction() + ": " + result.status().name());
			
			if (result.status() == MDHnap.Result.Status.OK) {				
				mWaitTimeStr = (String) MDHnapBody.parsePrimitive(MDProperty.Type.STRING, call.getProperty(HNAP_WAIT_TIME));
				cbResult.result = result;
				cbResult.value = (mWaitTimeStr);
			}
			break;
		}
		
		return cbResult;		
	}
}
