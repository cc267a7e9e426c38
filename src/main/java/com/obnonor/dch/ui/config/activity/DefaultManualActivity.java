/*
 * Walks the user through a device's setup instructions. Each page of the ConfigDefaultManual from
 * the intent gets one DefaultManualFragment, swapped into device_manual_content. Every page move
 * goes through changePageFragment, which runs on the handler. An index below 0 finishes the
 * activity, and an index past the last page ends the manual. Z-Wave devices outside a bundle kit
 * then pick a READY gateway, start its "ZWavePair" action and open SearchingDeviceActivity with
 * the highest existing virtual-device id. Other non-Z-Wave devices go straight to
 * SearchingDeviceActivity. The public go* methods are the entry points for next, target and
 * Ethernet pages and for leaving to other setup screens.
 */
package com.obnonor.dch.ui.config.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDVirtualDevice;
import com.obnonor.dch.device.config.ConfigDefaultManual;
import com.obnonor.dch.ui.activity.BaseToolbarActivity;
import com.obnonor.dch.ui.activity.MainActivity;
import com.obnonor.dch.ui.config.bundlekit.BundleKitManager;
import com.obnonor.dch.ui.config.ethernet.EthernetFragment;
import com.obnonor.dch.ui.config.fragment.DefaultManualFragment;

import java.util.ArrayList;
import java.util.List;

import org.cylatro.utils.ToastUtils;

public class DefaultManualActivity extends BaseToolbarActivity {

    private ConfigDefaultManual mConfiguration;
    /**
     * Set only from the gateway list in showGatewayListDialog; on other paths it is passed on as
     * null.
     */
    private MDDevice mDevice;

    private RelativeLayout mLoading;
    private final Handler mHandler = new Handler();

    /**
     * Copied from the configuration in initialComponent; it decides what happens after the last
     * page.
     */
    private boolean mIsZwave = false;

    /**
     * True only when the activity was started through the static goTargetPage, which starts at the
     * configuration's target page.
     */
    private boolean mGoTarget = false;

    /**
     * Index of the page on screen. It changes only when changePageFragment gets an in-range index,
     * or in goEthernetPage.
     */
    private int mPageIndex = 0;
    private ArrayList<DefaultManualFragment> mFragments = new ArrayList<DefaultManualFragment>();

    /**
     * Stays -1 until a Z-Wave search sets it to the highest virtual-device id on the chosen
     * gateway. For example, ids 3, 7 and 5 give 7; a gateway with no virtual devices leaves -1.
     */
    private int mZwaveTargetId = -1;

    /**
     * Remembers the radio choice, so reopening the gateway dialog preselects the same row.
     */
    private int mGatewayChosenIndex = 0;

    private List<MDDevice> mGatewayList;

    /**
     * Starts at page 0, since no goTargetPageIndex extra is set.
     */
    public static void go(Context from, ConfigDefaultManual configuration) {
        Intent intent = new Intent(from, DefaultManualActivity.class);
        intent.putExtra("configuration", configuration);
        from.startActivity(intent);
    }

    public static void goTargetPage(Activity from, ConfigDefaultManual configuration) {
        Intent intent = new Intent(from, DefaultManualActivity.class);
        intent.putExtra("configuration", configuration);
        intent.putExtra("goTargetPageIndex", true);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_config_default_manual);

        // Initial
        initialActionBar();
        initialComponent();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setup_device_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes back one page; on page 0 this passes -1, which finishes the activity.
                changePageFragment(mPageIndex - 1);
                break;
            case R.id.config_setup_device_main_action_cancel:
                finish();
                // Jump to MainContent
                MainActivity.go(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // Back goes to the previous manual page
    @Override
    public void onBackPressed() {
        changePageFragment(mPageIndex - 1);
    }

    private void initialActionBar() {

        setToolbarTitle(R.string.setup_navigation_hardwaresetup);
        setToolbarBackEnabled(true);

    }

    private void initialComponent() {

        mConfiguration = (ConfigDefaultManual) getIntent().getSerializableExtra("configuration");
        mIsZwave = mConfiguration.isZwave();

        for (int i = 0; i < mConfiguration.getPageCount(); i++) {
            // All page fragments are created up front and reused, so going back shows the same
            // fragment instance.
            mFragments.add(new DefaultManualFragment(mConfiguration.getPageInfo(i)));
        }

        mLoading = (RelativeLayout) findViewById(R.id.device_manual_full_loading_content);


        // Defaults to false when the extra is absent, which is the case for go().
        mGoTarget = getIntent().getBooleanExtra("goTargetPageIndex", false);

        if (mGoTarget)
            mPageIndex = mConfiguration.getTargetPageIndex();

        changePageFragment(mPageIndex);

    }

    private void changePageFragment(final int index) {

        // Each page change runs later on the handler's thread rather than inside the caller's
        // callback. index is captured, so the bounds check uses the value requested.
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                // Example: with 3 pages, goNextPage on page 2 passes 3 and ends the manual instead
                // of showing a page.
                if (index >= mFragments.size()) {

                    if (mIsZwave) {

                        // For the first device of a bundle kit nothing happens here, so the last
                        // page stays on screen.
                        if (mConfiguration.isBundleKit()) {

                            // Only a device that is not the first in the bundle kit finishes here
                            if (mConfiguration.isNotFirstInBundleKit()) {
                                BundleKitManager manager = BundleKitManager.getInstance();
                                manager.finishThisDeviceSetup(mConfiguration);
                                finish();
                            }

                        } else {

                            showGatewayListDialog();

                        }

                    } else {

                        goSearchingDeviceActivity();

                    }

                } else if (index < 0) {

                    // Going back from the first page closes the activity.
                    finish();

                } else {

                    mPageIndex = index;
                    // commitAllowingStateLoss lets the replace go ahead even after the activity
                    // state has been saved.
                    getFragmentManager().beginTransaction().replace(R.id.device_manual_content, mFragments.get(mPageIndex)).commitAllowingStateLoss();

                }

            }
        });

    }

    public void goNextPage() {
        changePageFragment(mPageIndex + 1);
    }

    public void goTargetPage() {
        changePageFragment(mConfiguration.getTargetPageIndex());
    }

    public void goEthernetPage() {

        // The Ethernet page is not in mFragments, but the index still advances. Example: from page
        // 1 the index becomes 2; back then shows page 1, and next asks for page 3.
        mPageIndex = mPageIndex + 1;
        getFragmentManager().beginTransaction().replace(R.id.device_manual_content, new EthernetFragment(mConfiguration)).commitAllowingStateLoss();

    }

    public void goConnectToDeviceActivity() {

        GuideConnectToDeviceActivity.go(this, mConfiguration);
        finish();

    }

    public void goDeviceNotFoundActivityAndRestart() {

        // Passes mDevice and mZwaveTargetId as they stand, with the RESTART button shown, and
        // closes this screen.
        DeviceNotFoundActivity.go(this, mConfiguration, mDevice, mZwaveTargetId, DeviceNotFoundActivity.WhichBtnBeShown.RESTART);
        finish();

    }

    private void goSearchingDeviceActivity() {

        if (mIsZwave) {

            // A gateway with more than 20 virtual devices stops the flow with a dialog: 21 blocks,
            // 20 goes on.
            if (mDevice.getDevices().size() > 20) {
                showAlertDialog(R.string.setup_dialog_gateway_limit);
                return;
            }

            // Keeps the largest virtual-device id, starting from the current mZwaveTargetId.
            for (MDVirtualDevice virtualDevice : mDevice.getDevices()) {
                if (virtualDevice.getId() > mZwaveTargetId)
                    mZwaveTargetId = virtualDevice.getId();
            }

        }

        SearchingDeviceActivity.go(this, mConfiguration, mDevice, mZwaveTargetId, true);
        finish();

    }

    /**
     * Picking a radio row changes mDevice at once, before Done is pressed.
     */
    private DialogInterface.OnClickListener onGateWayChange = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

            mGatewayChosenIndex = which;
            mDevice = mGatewayList.get(which);

        }
    };

    /**
     * Done pairs with whichever gateway mDevice holds at that moment.
     */
    private DialogInterface.OnClickListener onGateWayChosen = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

            getZwaveAction();

        }
    };

    private void showGatewayListDialog () {

        // Get Gateway List
        List<MDDevice> deviceList = MDManager.getInstance().getDeviceListCopy();
        // The names are kept parallel to mGatewayList, so dialog row i is gateway i.
        List <String> deviceNames = new ArrayList<String>();
        mGatewayList = new ArrayList<MDDevice>();

        for (int i = 0; i < deviceList.size(); i++) {

            MDDevice device = deviceList.get(i);

            // Only gateway-type devices with READY status are offered.
            if (device.getType() == MDBaseDevice.Type.Gateway
                    && device.status() == MDDevice.Status.READY) {
                mGatewayList.add(device);
                deviceNames.add(device.getDisplayName());
            }

        }

        // Show List Dialog
        if (mGatewayList.size() > 0) {

            // With exactly one gateway, no dialog is shown and pairing starts at once.
            if (mGatewayList.size() == 1) {

                mDevice = mGatewayList.get(0);
                getZwaveAction();

            } else {

                // Preselects the earlier choice, so pressing Done without touching the list uses
                // that gateway.
                mDevice = mGatewayList.get(mGatewayChosenIndex);

                AlertDialog.Builder build = new AlertDialog.Builder(this);
                build.setSingleChoiceItems(deviceNames.toArray(new String[deviceNames.size()]), mGatewayChosenIndex, onGateWayChange);
                build.setPositiveButton( getString(R.string.done), onGateWayChosen);
                build.setTitle(getString(R.string.setup_dialog_gateway_choose_title));
                Dialog dialog = build.create();
                dialog.show();

            }

        } else {
            // With no ready gateway, a toast appears and the page index stays unchanged.
            ToastUtils.showShortToast(this, getString(R.string.setup_no_gateway));
        }

    }

    public void showLoading() {

        mLoading.setVisibility(View.VISIBLE);

    }

    public void stopLoading() {

        mLoading.setVisibility(View.GONE);

    }

    private void getZwaveAction() {

        // Starts the "ZWavePair" action on the chosen gateway with null arguments. The search
        // screen is opened right after, without waiting for the action's result.
        MDAction action = mDevice.getInfo().getAction("ZWavePair");
        action.set(null, null);

        goSearchingDeviceActivity();

    }

}
