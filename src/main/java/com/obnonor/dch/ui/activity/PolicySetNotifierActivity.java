package com.obnonor.dch.ui.activity;

import android.content.Intent;
import android.view.View;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDEvent;
import com.obnonor.dch.device.MDEventMapping;
import com.obnonor.dch.device.MDHnapMapping;
import com.obnonor.dch.device.MDModule;
import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.dch.policy.MDPolicyNotifier;
import com.obnonor.lib.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks the event that triggers a policy. A camera's events come from the event mapping; any other
 * device is asked for its supported event list. The notifier goes back as JSON.
 */
public class PolicySetNotifierActivity extends PolicySetActorActivity {

    public static final String TAG = PolicySetNotifierActivity.class.getSimpleName();

    private static final String NOTIFIER_EVENT_LIST_ACTION_NAME = "EventSupportList";

    private MDPolicyNotifier mNotifier;

    @Override
    protected boolean initializeExistingActor(String actorString) {
        try {
            mNotifier = new MDPolicyNotifier(new JSONObject(actorString));
        } catch (JSONException e) {
            LogUtil.d(TAG, "Fail to initialize existing actor: " + e.getMessage());
            return false;
        }
        mActor = mNotifier;
        mModule = mNotifier.getModule();
        mBaseDevice = mNotifier.getBaseDevice();
        return true;
    }

    @Override
    protected void showSettingItems() {
        if (mIsCameraActor) {
            mEventList = MDEventMapping.getInstance().getIpcamEvents(mModule.getType(), mModule.getSubType());
            showEventList(mEventList, getString(R.string.trigger_event));
            dismissProgressDialog();
        } else {
            // The answer arrives in onEvent, which dismisses the dialog and builds the list.
            MDHnapMapping hnapMapping = MDManager.getInstance().getHnapMapping();
            hnapMapping.getDeviceAction(mDevice, NOTIFIER_EVENT_LIST_ACTION_NAME).get(null);
        }
    }

    /**
     * Only the first result of the supported event list is used; a failed one closes the screen.
     */
    public void onEvent(MDAction.EventActionResult evt) {
        if (evt.action.getName().equals(NOTIFIER_EVENT_LIST_ACTION_NAME) && mEventList == null) {
            dismissProgressDialog();
            if (evt.result.status() == MDHnap.Result.Status.OK) {
                mEventList = mDevice.getCachedEventList(mModule.getId(), true);
                showEventList(mEventList, getString(R.string.trigger_event));
            } else {
                finish();
            }
        }
    }

    @Override
    protected void setEvent(MDEvent event) {
        if (mNotifier != null) {
            mNotifier.setEvent(event);
        } else {
            mNewEvent = event;
        }
    }

    @Override
    public void onNextClicked(View v) {
        if (mNotifier == null) {
            if (mNewEvent == null) {
                return;
            }
            mNotifier = new MDPolicyNotifier(mModule, mNewEvent);
        }

        // The launching intent goes back with the result, as in PolicySetReactorActivity.
        Intent ret = getIntent();
        ret.putExtra("ExtraRole", MDModule.Role.Notifier);
        ret.putExtra(EXTRA_ACTOR, mNotifier.toJson().toString());
        ret.putExtra(EXTRA_IS_CAMERA, mIsCameraActor);
        setResult(RESULT_OK, ret);
        finish();
    }
}
