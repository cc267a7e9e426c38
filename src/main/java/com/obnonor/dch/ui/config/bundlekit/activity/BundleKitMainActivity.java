/*
 * Runs the bundle-kit setup screen, which walks the user through setting up each device in a kit
 * and then returns to MainActivity. onCreate must read the BundleKitInfo extra before creating the
 * BundleKitManager, because the manager is built from it. The manager is also what
 * BundleKitFragment fetches through getInstance(). Each resume, and each success callback from a
 * firmware upload, calls updateUI. updateUI caches the manager's all-finished state, which then
 * decides whether the button advances setup or closes the flow.
 */
package com.obnonor.dch.ui.config.bundlekit.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.ui.activity.BaseToolbarActivity;
import com.obnonor.dch.ui.activity.MainActivity;
import com.obnonor.dch.ui.config.bundlekit.BundleKitInfo;
import com.obnonor.dch.ui.config.bundlekit.BundleKitManager;
import com.obnonor.dch.ui.config.bundlekit.fragment.BundleKitFragment;
import com.obnonor.dch.ui.view.ScrollableTextView;

public class BundleKitMainActivity extends BaseToolbarActivity {

    private BundleKitManager mBundleKitManager;
    private BundleKitInfo mBundleKitInfo;
    private ScrollableTextView mTextView;
    private Button mButton;
    private BundleKitFragment mFragment;
    /**
     * Cached copy of the manager's isAllFinished result, refreshed only in updateUI and read by
     * the button click to pick between advancing and finishing.
     */
    private boolean mIsAllFinished = false;

    /**
     * The extra key "bundleKitInfo" must match the one read in initialInfo, and BundleKitInfo
     * travels as a Serializable.
     */
    public static void go(Context context, BundleKitInfo bundleKitInfo) {
        Intent intent = new Intent(context, BundleKitMainActivity.class);
        intent.putExtra("bundleKitInfo", bundleKitInfo);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundle_kit_main);

        setToolbarTitle(R.string.setup_navigation_hardwaresetup);

        initialInfo();
        initialComponent();
        initialManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here means the description and button reflect any device finished while
        // another screen was on top.
        updateUI();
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
            case R.id.config_setup_device_main_action_cancel: {
                // Quit processing
                finishBundleKit();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaving it empty swallows the back key, so the only exits are the cancel menu item and the
     * Done button, both of which reset the manager first.
     */
    @Override
    public void onBackPressed() {
        //Disable back press
    }

    private void initialInfo() {
        mBundleKitInfo = (BundleKitInfo) getIntent().getSerializableExtra("bundleKitInfo");
    }

    private void initialComponent() {
        mTextView = (ScrollableTextView) findViewById(R.id.bundle_kit_description);
        mButton = (Button) findViewById(R.id.bundle_kit_next_button);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once everything is finished the same button closes the flow; until then it asks
                // the manager to set up the next device or finish.
                if (mIsAllFinished) {
                    finishBundleKit();
                } else {
                    mBundleKitManager.doSetupOrFinish();
                }
            }
        });

        mFragment = new BundleKitFragment();
        FragmentManager mFragmentManager = getFragmentManager();

        // The commit is scheduled rather than run at once, so the fragment's views, which read
        // BundleKitManager.getInstance(), are created after initialManager has run in onCreate.
        if (mFragmentManager != null) {
            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
            if (mFragmentTransaction != null) {
                mFragmentTransaction.replace(R.id.bundle_kit_content, mFragment);
                mFragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    private void initialManager() {
        mBundleKitManager = BundleKitManager.createInstance(this, mBundleKitInfo);
    }

    /**
     * Posted through runOnUiThread so it can be called from the manager's upload callback as well
     * as from onResume.
     */
    public void updateUI() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mIsAllFinished = mBundleKitManager.isAllFinished();
                String description;
                if (mIsAllFinished) {
                    setToolbarTitle(R.string.setup_content_bundlekit_congratulations);
                    description = getString(R.string.setup_content_bundlekit_finished);

                    // With a legacy device present, the method returns before setting text, so the
                    // description and button label stay as they were. The button stays unclickable
                    // until the upload callback calls updateUI again.
                    if (mBundleKitManager.hasLegacyDevice()) {
                        // Legacy devices still need a firmware upload; the UI is refreshed once it succeeds.
                        mButton.setClickable(false);
                        uploadFirmware();
                        return;
                    } else {
                        mButton.setClickable(true);
                    }

                } else {
                    // The halfway text needs at least one finished device and a non-null first
                    // device; it names the last set-up device and the first device's model.
                    // Otherwise the intro text is formatted with the kit's device count, for
                    // example 3.
                    if (mBundleKitManager.getFinishedDeviceSize() > 0 && mBundleKitManager.getFirstDevice() != null) {
                        description = String.format(getString(R.string.setup_content_bundlekit_halfway),
                                mBundleKitManager.getLastSetupDevice().getDeviceName(), mBundleKitManager.getFirstDevice().getModel());
                    } else {
                        description = String.format(getString(R.string.setup_content_bundlekit), mBundleKitInfo.getDevicesSize());
                    }
                }

                mTextView.setText(description);

                // The label reads Done when all devices are finished, otherwise Next.
                int stringId = mIsAllFinished ? R.string.done : R.string.next;
                if (mButton != null) {
                    mButton.setText(getString(stringId));
                }
            }
        });
    }

    private void uploadFirmware() {
        // The success listener is registered before the upload starts, so the completion callback
        // has a handler when it fires.
        mBundleKitManager.setOnBundleKitAllMigrateSucceed(new BundleKitManager.OnBundleKitAllMigrateSucceed() {
            @Override
            public void onSucceed() {
                updateUI();
            }
        });

        mBundleKitManager.uploadNextDeviceFirmware();
    }

    /**
     * The manager is reset before leaving so its state does not carry into a later bundle-kit run.
     */
    private void finishBundleKit() {
        mBundleKitManager.resetManager();
        finish();
        MainActivity.go(this);
    }
}
