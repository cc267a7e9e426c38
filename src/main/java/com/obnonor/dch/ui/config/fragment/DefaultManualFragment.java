/*
 * Shows one step of a manual device setup built from a SetupPageInfo: a description, an image that
 * plays if it is a frame animation, and a set of buttons chosen by the page type and the button
 * title ids. Each button click calls a navigation method on the hosting DefaultManualActivity. On
 * the WPS timer page it also runs a two-minute countdown measured against a wall-clock end time
 * that is kept in the saved state, and sends the host to its device-not-found flow once time runs
 * out. Resuming that page also asks the bundle kit manager to set the first device's virtual AP
 * WPS when the conditions in setDeviceVirtualApWps hold.
 */
package com.obnonor.dch.ui.config.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.config.ConfigDefaultManual;
import com.obnonor.dch.device.config.SetupPageInfo;
import com.obnonor.dch.ui.config.activity.DefaultManualActivity;
import com.obnonor.dch.ui.config.bundlekit.BundleKitManager;
import com.obnonor.dch.ui.view.ScrollableTextView;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;

import org.cylatro.utils.ChangeSubStringUtil;

/**
 * The lint check is suppressed because the page data arrives through a constructor argument rather
 * than an arguments bundle.
 */
@SuppressLint("ValidFragment")
public class DefaultManualFragment extends Fragment {
    private static final String STRING_SETUP_FLOW_WPS_TIMER = "wps_timer";
    private static final String STRING_SETUP_FLOW_INFO = "info";
    /**
     * Two minutes: 1000 * 60 * 2 = 120000 ms.
     */
    private final int INIT_COUNT_DOWN_NUMBER_MS = 1000 * 60 * 2;
    private final static String KEY_END_TIME = "end_time";

    private String mManualSetupFlow;
    /**
     * Set by initialSetupFlowButton for the WPS timer page and read by initialCountDownTimer,
     * which decides from it whether a timer is built.
     */
    private boolean mShowCountDownTimer = false;
    private DefaultManualActivity mParentActivity;
    private String mDescription;
    private int mIconId;
    private ArrayList<Integer> mBtnTitleIds;
    /**
     * Absolute deadline in epoch milliseconds; the shown value is computed from it rather than
     * from the timer, so time spent paused still counts.
     */
    private long mEndTime = 0;

    private ScrollableTextView mDescriptionTopTextView, mDescriptionBottomTextView;
    private Button mButtonMiddle, mButtonBottom, mButtonTop;
    private ImageView mDescriptionImageView;
    private CountDownTimer mCountDownTimer;

    /**
     * The page type picks the button layout and whether a countdown runs; for the two_way type the
     * button id list needs at least two entries, indexes 0 and 1.
     */
    public DefaultManualFragment(SetupPageInfo setupPageInfo) {
        mDescription = setupPageInfo.getDescription();
        mIconId = setupPageInfo.getIconId();
        mManualSetupFlow = setupPageInfo.getType();
        mBtnTitleIds = setupPageInfo.getBtnIds();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the deadline lets a re-created view continue the same countdown instead of
        // starting again at two minutes.
        outState.putLong(KEY_END_TIME, mEndTime);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View mView = inflater.inflate(R.layout.fragment_config_default_device_manual, container, false);
        initialComponent(mView);
        // initialSetupFlowButton must run before initialCountDownTimer because it sets
        // mShowCountDownTimer, which the timer setup checks.
        initialSetupFlowButton();
        initialCountDownTimer(mView, savedInstanceState);

        return mView;
    }

    @Override
    public void onResume() {
        // Restarts the polling timer cancelled in onPause; mCountDownTimer stays null on pages
        // without a countdown.
        if (null != mCountDownTimer) {
            mCountDownTimer.start();
        }
        // equals is called on the page type, so it must be non-null here.
        if (mManualSetupFlow.equals(STRING_SETUP_FLOW_WPS_TIMER)) {
            setDeviceVirtualApWps();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        if (null != mCountDownTimer) {
            mCountDownTimer.cancel();
        }
        super.onPause();
    }

    private void initialComponent(View mView) {
        mDescriptionTopTextView = (ScrollableTextView) mView.findViewById(R.id.device_manual_description_top);

        mDescriptionImageView = (ImageView) mView.findViewById(R.id.device_manual_image);
        mButtonTop = (Button) mView.findViewById(R.id.device_manual_top_button);
        mButtonMiddle = (Button) mView.findViewById(R.id.device_manual_middle_button);
        mButtonBottom = (Button) mView.findViewById(R.id.device_manual_bottom_button);

        // "Html.fromHtml" processes html without drawables for Lock only; other cases get html with drawables.
        if (mDescription.equals(getString(R.string.setup_content_lock_connect_home))) {
            mDescriptionTopTextView.setText(Html.fromHtml(String.format(mDescription)));
        } else {
            mDescriptionTopTextView.setText(ChangeSubStringUtil.getNewSubStringToDrawable(getActivity(), mDescriptionTopTextView.getTextSize(), mDescription));
        }

        mDescriptionImageView.setImageResource(mIconId);

        try {
            AnimationDrawable frameAnimation =
                    (AnimationDrawable) mDescriptionImageView.getDrawable();
            frameAnimation.start();
        } catch (Exception e) {
            // Ignore when the drawable is not an animation.
        }

        // The host must be a DefaultManualActivity; every button listener and the timer's finish
        // branch call into it through this field.
        mParentActivity = (DefaultManualActivity) getActivity();
    }

    private void initialSetupFlowButton() {
        // info and wps_timer get a single Next button at the bottom, two_way gets a middle and a
        // bottom button, and any other type hides all three buttons.
        switch (mManualSetupFlow) {
            case STRING_SETUP_FLOW_INFO:
                initialNextButton();
                break;
            case "two_way":
                initialTwoWayButton();
                break;
            case STRING_SETUP_FLOW_WPS_TIMER:
                initialNextButton();
                setWPSCountDownTimerShow(true);
                break;
            default:
                mButtonTop.setVisibility(View.GONE);
                mButtonMiddle.setVisibility(View.GONE);
                mButtonBottom.setVisibility(View.GONE);
                break;
        }
    }

    private void initialNextButton() {
        mButtonTop.setVisibility(View.GONE);
        // INVISIBLE keeps the middle button's space in the layout, while the GONE top button takes
        // no space.
        mButtonMiddle.setVisibility(View.INVISIBLE);
        mButtonBottom.setText(getString(R.string.next));
        mButtonBottom.setOnClickListener(nextClickListener);
    }

    private void initialTwoWayButton() {
        mButtonTop.setVisibility(View.GONE);

        mButtonMiddle.setVisibility(View.VISIBLE);
        // Index 0 titles the middle button and index 1 the bottom button; each title id also
        // selects that button's listener, and an unmatched id only logs an error and sets no
        // listener.
        mButtonMiddle.setText(getString(mBtnTitleIds.get(0)));
        switch (mBtnTitleIds.get(0)) {
            case R.string.setup_button_ethernet:
                mButtonMiddle.setOnClickListener(ethernetClickListener);
                break;
            case R.string.setup_button_wps:
                mButtonMiddle.setOnClickListener(wpsClickListener);
                break;
            case R.string.skip:
                mButtonMiddle.setOnClickListener(nextClickListener);
                break;
            default:
                LogUtil.e("lala", "Go get Dante.");
        }

        mButtonBottom.setText(getString(mBtnTitleIds.get(1)));
        switch (mBtnTitleIds.get(1)) {
            case R.string.next:
                mButtonBottom.setOnClickListener(nextClickListener);
                break;
            case R.string.setup_button_manual:
                mButtonBottom.setOnClickListener(manualClickListener);
                break;
            case R.string.setup_button_wifi:
                mButtonBottom.setOnClickListener(wifiClickListener);
                break;
            default:
                LogUtil.e("lala", "Go get Dante.");
        }
    }

    private void initialCountDownTimer(View mView, Bundle savedInstanceState) {
        // Only pages that turned the countdown on get the bottom text view and a timer.
        if (mShowCountDownTimer) {
            mDescriptionBottomTextView = (ScrollableTextView) mView.findViewById(R.id.device_manual_description_bottom);
            mDescriptionBottomTextView.setVisibility(View.VISIBLE);
            mDescriptionBottomTextView.setTextColor(getResources().getColorStateList(R.color.blue_config_dl_style));

            if (savedInstanceState != null) {
                mEndTime = savedInstanceState.getLong(KEY_END_TIME);
            } else {
                // The extra second makes the first display read 120: after the first 500 ms wait,
                // diff is about 120500 ms and 120500 / 1000 = 120.
                mEndTime = System.currentTimeMillis() + INIT_COUNT_DOWN_NUMBER_MS + 1000;
            }

            // Set half second to CountDownTimer and divide 1000 to get 0 at last, because
            // CountDownTimer has one/two times to display 0(coz false calculation).
            mCountDownTimer = new CountDownTimer(500, 500) {

                @Override
                public void onTick(long millisUntilFinished) {}

                @Override
                public void onFinish() {
                    // Each 500 ms run ends here: it recomputes the remaining time from mEndTime,
                    // shows whole seconds by integer division (45999 ms shows 45), and restarts
                    // the timer to poll again.
                    long now = System.currentTimeMillis();
                    long diff = mEndTime - now;
                    if (diff > 0) {
                        if (mDescriptionBottomTextView != null) {
                            mDescriptionBottomTextView.setText("" + diff / 1000);
                        }
                        mCountDownTimer.start();
                    } else {
                        // Once the deadline has passed the display is set to 0, the timer stops
                        // and the host is sent to its device-not-found flow with a restart.
                        mDescriptionBottomTextView.setText("0");
                        mCountDownTimer.cancel();
                        mParentActivity.goDeviceNotFoundActivityAndRestart();
                    }
                }
            };
        }
    }

    private void setDeviceVirtualApWps() {
        BundleKitManager bundleKitManager = BundleKitManager.getInstance();
        // Acts only for a normal bundle kit whose current setup device is not the first in the
        // kit; the completion callback does nothing.
        if (bundleKitManager != null) {
            if (bundleKitManager.getBundleKitInfo().isNormalBK()) {
                ConfigDefaultManual currentDevice = bundleKitManager
                        .getCurrentSetupUIDevice();
                if (currentDevice.isNotFirstInBundleKit()) {
                    BundleKitManager
                            .getInstance()
                            .setFirstDeviceVirtualApWps(new BundleKitManager.OnBundleKitSetApWpsFinish() {
                                @Override
                                public void finish() {}
                            });
                }
            }
        }
    }

    public void setWPSCountDownTimerShow(boolean isShow) {
        // When called from initialSetupFlowButton the timer does not exist yet, so only the flag
        // is recorded; if a timer already exists it is started at once.
        mShowCountDownTimer = isShow;
        if (mCountDownTimer != null) {
            mCountDownTimer.start();
        }
    }

    private final View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mParentActivity.goNextPage();
        }
    };

    private final View.OnClickListener ethernetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mParentActivity.goEthernetPage();
        }
    };

    /**
     * The Wi-Fi and WPS buttons do the same thing as Next and simply advance to the next page.
     */
    private final View.OnClickListener wifiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mParentActivity.goNextPage();
        }
    };

    private final View.OnClickListener wpsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mParentActivity.goNextPage();
        }
    };

    private final View.OnClickListener manualClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The manual button leaves the page sequence for the host's connect-to-device screen.
            mParentActivity.goConnectToDeviceActivity();
        }
    };
}
