/*
 * Shows the "no device found" setup screen with two buttons whose texts, description and image
 * come from the configuration's DeviceNotFoundInfo. The first button starts the search again, and
 * the second goes through a device reset or back to the manual setup page. go() passes the
 * configuration, Z-Wave target id and button choice as intent extras, but hands the MDDevice over
 * through MDManager's shared setup-device slot, which initialInfo reads back. onCreate must fill
 * the fields in initialInfo before initialComponent and judgementIsFirstTime read them.
 */
package com.obnonor.dch.ui.config.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.config.ConfigAllTypeList;
import com.obnonor.dch.device.config.ConfigDefaultManual;
import com.obnonor.dch.device.config.DeviceNotFoundInfo;
import com.obnonor.dch.ui.activity.BaseToolbarActivity;
import com.obnonor.dch.ui.config.bundlekit.BundleKitInfo;
import com.obnonor.dch.ui.config.bundlekit.BundleKitManager;
import com.obnonor.dch.ui.view.ScrollableTextView;

public class DeviceNotFoundActivity extends BaseToolbarActivity {

    private Button mBtn1;
    private Button mBtn2;

    /**
     * Starts as the configuration from the intent, but checkHardwareSettings may replace it with a
     * fresh list entry for gateway bundle kits before it is passed on.
     */
    private ConfigDefaultManual mDevice;
    private MDDevice mMDDevice;
    /**
     * Stays -1 when the caller gave no extra, and is passed on unchanged to
     * SearchingDeviceActivity.
     */
    private int mZwaveTargetId;
    private ScrollableTextView mDescriptionTextView;
    private ImageView mNoDeviceFoundImageView;
    private WhichBtnBeShown mWhichBtnBeShown;

    public enum WhichBtnBeShown {
        ALL,
        SEARCH_AGAIN,
        RESTART
    }

    /**
     * These defaults are overwritten by initialInfo once onCreate runs.
     */
    public DeviceNotFoundActivity() {
        super();
        mZwaveTargetId = -1;
        mWhichBtnBeShown = WhichBtnBeShown.ALL;
    }

    /**
     * The MDDevice is not put in the intent; it goes into the MDManager singleton, so whatever was
     * stored there before is replaced. The hideTwoBtn parameter carries the WhichBtnBeShown value.
     */
    public static void go(Activity from, ConfigDefaultManual device, MDDevice mdDevice, int zwaveTargetId, WhichBtnBeShown hideTwoBtn) {
        Intent intent = new Intent(from, DeviceNotFoundActivity.class);
        intent.putExtra("configuration", device);
        MDManager.getInstance().setSetupDevice(mdDevice);
        intent.putExtra("zwaveTargetId", zwaveTargetId);
        intent.putExtra("whichBtnBeShown", hideTwoBtn);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_device_not_found);
        setToolbarTitle(R.string.setup_navigation_nodevicefound);

        initialInfo();
        initialComponent();
        judgementIsFirstTime();
    }

    /**
     * With the back key ignored, the screen is left only through the two buttons, and each of them
     * finishes it.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    private void initialInfo() {
        mDevice = (ConfigDefaultManual) this.getIntent().getSerializableExtra("configuration");
        mMDDevice = MDManager.getInstance().getSetupDevice();
        mZwaveTargetId = getIntent().getIntExtra("zwaveTargetId", -1);
        mWhichBtnBeShown = (WhichBtnBeShown) getIntent().getSerializableExtra("whichBtnBeShown");
    }


    private void initialComponent() {
        mDescriptionTextView = (ScrollableTextView) findViewById(R.id.device_not_found_description);
        mNoDeviceFoundImageView = (ImageView) findViewById(R.id.device_not_found_device_image);
        mBtn1 = (Button) findViewById(R.id.device_not_found_btn_1);
        mBtn2 = (Button) findViewById(R.id.device_not_found_btn_2);
        // The button string array must hold at least two entries: index 0 labels the search button
        // and index 1 the hardware-settings button.
        DeviceNotFoundInfo info = mDevice.getDeviceNotFoundInfo();

        mDescriptionTextView.setText(info.getDescription());
        mNoDeviceFoundImageView.setImageResource(info.getManualIconId());
        mBtn1.setText(info.getBtnStringArray()[0]);
        mBtn1.setOnClickListener(SearchAgainListener);
        mBtn2.setText(info.getBtnStringArray()[1]);
        mBtn2.setOnClickListener(CheckHardwareSettingsListener);
    }
    /**
     * RESTART removes the search button with GONE, so it takes no space. SEARCH_AGAIN uses
     * INVISIBLE, so the second button keeps its space while hidden.
     */
    private void judgementIsFirstTime() {
        switch (mWhichBtnBeShown) {
            case ALL:
                mBtn1.setVisibility(View.VISIBLE);
                mBtn2.setVisibility(View.VISIBLE);
                break;
            case RESTART:
                mBtn1.setVisibility(View.GONE);
                mBtn2.setVisibility(View.VISIBLE);
                break;
            case SEARCH_AGAIN:
                mBtn1.setVisibility(View.VISIBLE);
                mBtn2.setVisibility(View.INVISIBLE);
                break;
        }
    }
    private final View.OnClickListener CheckHardwareSettingsListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            checkHardwareSettings();
        }

    };
    private final View.OnClickListener SearchAgainListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
                searchAgain();
        }
    };

    /**
     * For Z-Wave devices, names containing "Yale Door Lock" are first asked to unpair. Then the
     * reset pages are shown, and finishing them fires the ZWavePair action and searches again.
     * Other devices go back to the manual setup page.
     */
    private void checkHardwareSettings() {
        if (mDevice.isZwave()) {
            if (mDevice.getDeviceName().contains("Yale Door Lock"))
                mMDDevice.hnapSetZWaveUnpair();

            PagerDialogActivity.show(this, getString(R.string.setup_dialog_reset_device), true, mDevice.getDeviceNotFoundInfo().getZwaveResetInfo(),
                    new PagerDialogActivity.OnFinishPageDialogListener() {

                        @Override
                        public void onFinish() {
                            // Triggers the ZWavePair action with null arguments so the device is
                            // ready to pair again before the new search.
                            MDAction action = mMDDevice.getInfo().getAction("ZWavePair");
                            action.set(null, null);
                            searchAgain();
                        }
                    });

        }
        else {
            BundleKitManager mBK = BundleKitManager.getInstance();
            // Applies only when a bundle kit is active and this device is not the first one in it.
            if (mBK != null && mDevice.isNotFirstInBundleKit()) {
                BundleKitInfo mBundleKitInfo = mBK.getBundleKitInfo();
                if (mBundleKitInfo.isGatwayBK()) {
                    // The pin code is read before mDevice is replaced so it can be copied onto the
                    // new configuration object.
                    String pinCode = mDevice.getDevicePinCode();
                    ConfigAllTypeList deviceManuallist = new ConfigAllTypeList(this);
                    mDevice = deviceManuallist.getDeviceByName(mDevice.getDeviceName());
                    mDevice.setDevicePinCode(pinCode);
                    mDevice.setDeviceIsBundleKit(true);
                }
            }

            goTargetPageResetup();
        }
    }


    /**
     * finish() removes this screen so the setup page does not return to it.
     */
    private void goTargetPageResetup() {
        DefaultManualActivity.goTargetPage(this, mDevice);
        finish();
    }

    /**
     * Hands the possibly replaced mDevice, the shared MDDevice and the Z-Wave target id to a new
     * search, then closes this screen.
     */
    private void searchAgain(){
        SearchingDeviceActivity.go(this, mDevice, mMDDevice, mZwaveTargetId, false);
        finish();
    }
}
