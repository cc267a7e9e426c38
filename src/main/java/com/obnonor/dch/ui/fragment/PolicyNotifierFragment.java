/*
 * Fills the actor row for the notifier (event) side of a policy, and hides the time line. The icon
 * opens PolicySetNotifierActivity with the notifier as JSON and whether its module's device is an
 * IP camera. Descriptions are fetched through the device action named EventSupportList.
 */
package com.obnonor.dch.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;

import com.obnonor.dch.device.ipcam.MDBaseIpcam;
import com.obnonor.dch.policy.MDPolicyNotifier;
import com.obnonor.dch.ui.activity.PolicySetNotifierActivity;

@SuppressLint("ValidFragment")
public class PolicyNotifierFragment extends PolicyActorFragment {
    private static final String NOTIFIER_EVENT_LIST_ACTION_NAME = "EventSupportList";

    private MDPolicyNotifier mNotifier;

    public PolicyNotifierFragment(MDPolicyNotifier notifier, Boolean isDeletable) {
        super(notifier, isDeletable);
        mNotifier = notifier;
    }

    @Override
    protected void onIconClicked() {
        boolean isCameraActor = mActor.getModule().getDevice() instanceof MDBaseIpcam;

        Intent selectCondition = new Intent(getActivity(), PolicySetNotifierActivity.class);
        selectCondition.putExtra("ExtraActor", mNotifier.toJson().toString());
        selectCondition.putExtra("ExtraIsCamera", isCameraActor);
        // Started from the host activity, so the result with REQUEST_SETTING goes to the
        // activity's onActivityResult and not to this fragment.
        getActivity().startActivityForResult(selectCondition, REQUEST_SETTING);
    }

    @Override
    protected void showDelayTime() {
        mTimeView.setVisibility(View.GONE);
    }

    @Override
    protected String getEventListActionName() {
        return NOTIFIER_EVENT_LIST_ACTION_NAME;
    }
}
