/*
 * Fills the actor row for a policy reactor. It adds a delay line, and its icon opens
 * PolicySetReactorActivity with the reactor as JSON and its index. A reactor that cannot be edited
 * counts as general. A general reactor shows a rectangular icon chosen by its id, its own
 * description as the title, and an invisible description line, in place of the base class's
 * device-based row.
 */
package com.obnonor.dch.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.policy.MDPolicyCameraReactor;
import com.obnonor.dch.policy.MDPolicyReactor;
import com.obnonor.dch.ui.activity.PolicySetReactorActivity;
import com.obnonor.dch.ui.config.PolicyImageConfig;

@SuppressLint("ValidFragment")
public class PolicyReactorFragment extends PolicyActorFragment {
    private static final String REACTOR_EVENT_LIST_ACTION_NAME = "ActionSupportList";

    private MDPolicyReactor mReactor;
    private int mReactorIndex;

    public PolicyReactorFragment(MDPolicyReactor reactor, int reactorIndex, Boolean isDeletable) {
        super(reactor, isDeletable);
        mReactorIndex = reactorIndex;
        mReactor = reactor;
    }

    @Override
    protected void setupIcon() {
        if(isGeneral()) {
            int drawableResId = PolicyImageConfig.getRectIconResId(mReactor.getId());
            mIconView.setImageResource(drawableResId);
        } else {
            super.setupIcon();
        }
    }

    @Override
    protected void onIconClicked() {
        String reactorJsonString;
        boolean isCameraReactor = mReactor instanceof MDPolicyCameraReactor;

        if (isCameraReactor) {
            // Camera reactors are sent as a JSON array and all others as a single object;
            // ExtraIsCamera tells the receiving activity which form to expect.
            reactorJsonString = ((MDPolicyCameraReactor)mReactor).toJsonArray().toString();
        } else {
            reactorJsonString = mReactor.toJson().toString();
        }

        Intent selectAction = new Intent(getActivity(), PolicySetReactorActivity.class);
        // Passes this reactor's position among the policy's reactors along with its JSON.
        selectAction.putExtra("ExtraReactorIndex", mReactorIndex);
        selectAction.putExtra("ExtraActor", reactorJsonString);
        selectAction.putExtra("ExtraIsCamera", isCameraReactor);
        getActivity().startActivityForResult(selectAction, REQUEST_SETTING);
    }

    @Override
    protected void showTitle() {
        if(isGeneral()) {
            mTitleView.setText(mReactor.getDescription());
        } else {
            super.showTitle();
        }
    }

    @Override
    protected void showDescription() {
        if(isGeneral()) {
            // INVISIBLE rather than GONE keeps the description's space, so general and device rows
            // keep the same layout.
            mDescriptionView.setVisibility(View.INVISIBLE);
        } else {
            super.showDescription();
        }
    }

    @Override
    protected void showDelayTime() {
        mTimeView.setVisibility(View.VISIBLE);
        // A delay of 0 shows the no_delay text after the label. Any other value shows the number
        // and the seconds string; for example, 5 becomes the label, then "5", a space and the sec
        // text.
        if (mReactor.getDelay() == 0) {
            mTimeView.setText(getResources().getString(R.string.delay_time)
                    + getString(R.string.no_delay));
        } else {
            mTimeView.setText(getResources().getString(R.string.delay_time)
                    + mReactor.getDelay()
                    + " "
                    + getResources().getString(R.string.sec));
        }
    }

    @Override
    protected String getEventListActionName() {
        return REACTOR_EVENT_LIST_ACTION_NAME;
    }

    private boolean isGeneral() {
        return !mReactor.canEdit();
    }
}
