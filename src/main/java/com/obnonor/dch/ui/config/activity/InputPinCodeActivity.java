/*
 * Asks for a PIN code for the device node passed in the launch intent, sets it as the node's
 * credentials, starts an MDDevice from that node, and waits on the EventBus until that same device
 * reports READY before moving to the next setup screen. The intent carries the serialized
 * configuration, the node as a string that the MDNode constructor parses back, and a site-survey
 * flag. Status events are handled only between onResume and onPause, which is when the screen is
 * registered. Nodes that are neither DCH nor LH IP cameras skip the PIN: onResume initializes them
 * at once with user "admin" and an empty PIN.
 */
package com.obnonor.dch.ui.config.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDNode;
import com.obnonor.dch.device.config.ConfigDefaultManual;
import com.obnonor.dch.ui.activity.BaseToolbarActivity;
import com.obnonor.lib.utils.LogUtil;

import de.greenrobot.event.EventBus;

import org.cylatro.utils.SiteSurveySPUtils;
import org.json.JSONException;

public class InputPinCodeActivity extends BaseToolbarActivity {
    private final String                TAG = "InputPinCodeActivity";

    private EditText                    mPinCodeEditText;
    private Button                      mPinCodeNextBtn;

    private MDNode                      mNode;
    private ConfigDefaultManual         mConfiguration;
    private MDDevice                    mNewDevice = null;
    private boolean                     mIsSiteSurvey = false;
    private String                      mPinCode;

    /**
     * Defaults isSiteSurvey to false.
     */
    public static void go(Activity from, ConfigDefaultManual device, MDNode node) {
        go(from, device, node, false);
    }

    /**
     * The node must be non-null; it travels as its toString() form and initialInfo rebuilds it.
     */
    public static void go(Activity from, ConfigDefaultManual configuration, MDNode node, boolean isSiteSurvey) {
        Intent intent = new Intent(from, InputPinCodeActivity.class);
        intent.putExtra("configuration", configuration);
        intent.putExtra("node", node.toString());
        intent.putExtra("isSiteSurvey", isSiteSurvey);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_input_pin_code);

        setToolbarTitle(R.string.input_pin_code_activity_action_title);
        initialInfo();
        initialComponent();
    }

    @Override
    protected void onResume() {
        // Registration happens before the initDevice call below, so status events from that device
        // can reach onEventMainThread.
        EventBus.getDefault().register(this);

        // onResume runs on every return to this screen, so for these nodes a new device is started
        // each time.
        if (!mNode.isDch() && !mNode.isLHIpcam()) {
            mPinCode = "";
            initDevice("admin", "");
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this page
    }

    /**
     * If the node string fails to parse, the exception is only printed and mNode keeps its
     * previous value.
     */
    private void initialInfo() {
        mConfiguration = (ConfigDefaultManual) getIntent().getSerializableExtra("configuration");
        mIsSiteSurvey = getIntent().getBooleanExtra("isSiteSurvey", false);
        String nodeString = getIntent().getStringExtra("node");

        try {
            mNode = new MDNode(nodeString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initialComponent() {
        mPinCodeEditText = (EditText) findViewById(R.id.input_pin_code_edit_text);
        mPinCodeNextBtn = (Button) findViewById(R.id.input_pin_code_next_btn);
        mPinCodeNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input shows an alert and starts no device. The user name here is "Admin",
                // while the no-PIN path in onResume uses "admin".
                mPinCode = mPinCodeEditText.getText().toString();
                if (mPinCode.length() > 0) {
                    showProgressDialog();
                    initDevice("Admin", mPinCode);
                } else {
                    showAlertDialog(R.string.invalid_pin_code);
                }
            }
        });
    }

    /**
     * Each call replaces mNewDevice, so onEventMainThread ignores late events from an earlier
     * device.
     */
    private void initDevice(String admin, String pinCode) {
        mNode.setAuth(admin, pinCode);
        mNewDevice = MDDevice.init(mNode);
        mNewDevice.init();
    }

    public void onEventMainThread(MDDevice.EventStatusChanged event) {
        // The equals check drops READY events from other devices.
        if(event.status == MDDevice.Status.READY && event.device.equals(mNewDevice)) {
            dismissProgressDialog();

            // In site survey the PIN is stored on the configuration. A saved pre-SSID result leads
            // to AutoWifiSelectedActivity; otherwise the next screen is ScanWifiActivity. finish()
            // removes this screen, whose Back key does nothing anyway.
            if(mIsSiteSurvey) {
                mConfiguration.setDevicePinCode(mPinCode);
                if(SiteSurveySPUtils.hasPreSSIDResult(this)) {
                    AutoWifiSelectedActivity.go(this, mConfiguration, mNewDevice);
                } else {
                    ScanWifiActivity.go(this, mConfiguration, mNewDevice);
                }
            } else {
                SetupTimeZoneActivity.go(this, mConfiguration, mNewDevice);
            }
            finish();
        } else {
            // ERROR closes the progress dialog and reports an invalid PIN so the user can retry.
            // Every non-matching status is only logged.
            if(event.status == MDDevice.Status.ERROR) {
                dismissProgressDialog();
                showAlertDialog(R.string.invalid_pin_code);
            }
            LogUtil.e(TAG, "Status:" + event.status);
        }
    }

}
