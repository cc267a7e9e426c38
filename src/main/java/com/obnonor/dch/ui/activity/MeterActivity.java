/*
 * Shows and edits a device's power meter settings. PowerManagement is the shared model: on each
 * resume it is loaded from the cached PowerMeterSettings JSON of the device, then pushed into the
 * settings fragment and the circular gauge. Edits in the fragment call back onPowerSettingUpdated,
 * which redraws only the gauge. Both the toolbar home button and the back key save the model back
 * to the device action before the activity finishes.
 */
package com.obnonor.dch.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.power.PowerManagement;
import com.obnonor.dch.ui.fragment.PowerSettingsFragment;
import com.obnonor.dch.ui.view.CircularProgressBar;
import com.obnonor.lib.utils.LogUtil;

import org.json.JSONObject;

public class MeterActivity extends BaseActivity implements
        PowerSettingsFragment.OnPowerSettingUpdatedListener {
    private final static String TAG = "MeterActivity";

    private PowerManagement mPowerManagement;
    private PowerSettingsFragment mPowerSettingsFragment;

    private CircularProgressBar mCircularProgressBar;
    private CircularProgressBar.PROGRESS_BAR_TITLE_TYPE mProgressBarTitleType = CircularProgressBar.PROGRESS_BAR_TITLE_TYPE.text;

    public static final void go(final Context context, final MDBaseDevice baseDevice) {
        // IntentWithDevice comes from the base class and carries the device into the intent.
        Intent intent = IntentWithDevice(context, MeterActivity.class, baseDevice);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_meter);
        initialActionBar();
        // Called before onResume, whose updateUI reads mDevice.
        initialDevice();

        initPowerManagement();

        mCircularProgressBar = (CircularProgressBar) findViewById(R.id.meter_circlarProgressBar);
        // Tapping the meter toggles between percentage and text titles
        mCircularProgressBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mProgressBarTitleType = mProgressBarTitleType == CircularProgressBar.PROGRESS_BAR_TITLE_TYPE.percentage ? CircularProgressBar.PROGRESS_BAR_TITLE_TYPE.text
                        : CircularProgressBar.PROGRESS_BAR_TITLE_TYPE.percentage;
                mCircularProgressBar.setProgressBarTitleType(mProgressBarTitleType);
                mCircularProgressBar.update(mPowerManagement);
            }

        });
        

        mPowerSettingsFragment = (PowerSettingsFragment) getFragmentManager()
                .findFragmentById(R.id.fragment_power_settings);
        // The fragment is declared in the layout, so it exists once setContentView has run and can
        // receive this activity as its listener.
        mPowerSettingsFragment.setListener(this);
    }
    
    private void initialActionBar() {
        setToolbarTitle(R.string.meter);
        setToolbarBackEnabled(true);
    }
    
    private void initPowerManagement() {
        mPowerManagement = new PowerManagement();
    }
    
    private void updateUI() {
    	MDAction action = mDevice.getAction("PowerMeterSettings");
    	// Reads the cached value only; no new request is made, so the screen shows whatever the
    	// action last held.
    	JSONObject PMSettings = (JSONObject) action.getCached();
    	LogUtil.i(TAG, PMSettings.toString());
    	mPowerManagement.updateFromJSON(PMSettings);
    	mPowerSettingsFragment.update(mPowerManagement);
    	mCircularProgressBar.update(mPowerManagement);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // super is still called below for every item, after saving.
                saveAndQuit();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveAndQuit();
            // Returning true stops the default back handling; saveAndQuit finishes the activity
            // itself.
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    private void saveAndQuit() {
        // Order matters: focus is cleared before the model is serialized, and finish runs last.
        clearFocus();
        savePMSettings();
        finish();
    }
    
    private void clearFocus() {
        View current = MeterActivity.this.getCurrentFocus();
        if (current != null) {
            current.clearFocus();
        }
    }
    
    private void savePMSettings() {
        JSONObject PMSettings = mPowerManagement.toJSON();
        LogUtil.d(TAG, "mPowerManagement: " + PMSettings.toString());

        MDAction action = mDevice.getAction("PowerMeterSettings");
        // Sent with a null second argument, so nothing here reacts to the result; the activity
        // finishes straight away.
        action.set(PMSettings, null);
    }
    
    @Override
    public void onPowerSettingUpdated() {
        // Only the gauge is refreshed; nothing is saved until saveAndQuit.
        mCircularProgressBar.update(mPowerManagement);
    }

}
