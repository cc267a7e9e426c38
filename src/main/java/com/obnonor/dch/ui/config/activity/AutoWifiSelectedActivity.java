/*
 * Guides the phone and the device being set up onto a Wi-Fi network whose name and password were
 * stored earlier by SiteSurveySPUtils, after the user confirms that network. On Yes, a loading
 * overlay appears and the phone starts a scan. The scan-results broadcast is acted on only when
 * this screen asked for it: it finds the matching scan result, sends the stored site-survey JSON
 * and password to the device's "APClient" action, and starts a 6-second timeout. The EventBus
 * result for that action either joins the phone to the network and moves to
 * GuideConnectToRouterActivity, or shows an error dialog. On No, the user goes to
 * ScanWifiActivity. The receiver and the EventBus subscription live only between onResume and
 * onPause.
 */
package com.obnonor.dch.ui.config.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.config.ConfigDefaultManual;
import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.dch.ui.activity.BaseToolbarActivity;
import com.obnonor.dch.ui.activity.MainActivity;
import com.obnonor.lib.utils.DialogUtil;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cylatro.utils.ChangeSubStringUtil;
import org.cylatro.utils.SiteSurveySPUtils;
import org.cylatro.utils.Wifi;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoWifiSelectedActivity extends BaseToolbarActivity {

    /**
     * Both values are read from preferences in initialInfo. mSSID is matched against the phone's
     * scan results, and mPwd is sent to the device as the "Key" extra and used to join the
     * network.
     */
    private String mSSID;
    private String mPwd;

    private TextView mSSIDTextView;
    private TextView mPwdTextView;

    private Button mBtnYes;
    private Button mBtnNo;

    /**
     * Comes in through the intent and is passed on unchanged to the next screen, whichever button
     * is pressed.
     */
    private ConfigDefaultManual mConfiguration;

    /**
     * The setup device's "APClient" action; onEvent handles only results whose action name matches
     * it.
     */
    private MDAction mApClient;
    private MDDevice mDevice;

    private RelativeLayout mLoading;

    private WifiManager mWifiManager;
    /**
     * Holds the last scan result whose SSID equals mSSID. It stays null when nothing matched, and
     * onEvent then skips joining the phone to the network.
     */
    private ScanResult mResult;

    /**
     * Runs checkTimeOut on the thread that builds the activity; onPause and showError remove any
     * pending run.
     */
    private final Handler mHandler = new Handler();

    /**
     * Set only by startScan and cleared by the receiver, so scan broadcasts this screen did not
     * request are ignored.
     */
    private boolean mIsStartScan = false;

    /**
     * The device is handed over through the MDManager singleton, not the intent. It is stored
     * before startActivity so that initialInfo can read it back.
     */
    public static void go(Context from, ConfigDefaultManual configuration, MDDevice device) {
        Intent intent = new Intent(from, AutoWifiSelectedActivity.class);
        intent.putExtra("configuration", configuration);
        MDManager.getInstance().setSetupDevice(device);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_auto_wifi_selected);

        // Initial
        setToolbarTitle(R.string.setup);
        initialInfo();
        initialComponent();

    }

    @Override
    protected void onResume() {

        // Registration is paired with onPause. If a requested scan finishes while the screen is
        // paused, mIsStartScan stays true and the first results broadcast after resuming continues
        // the flow.
        EventBus.getDefault().register(this);
        registerReceiver(mWifiScanReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        super.onResume();

    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mWifiScanReciever);
        // Stops a pending timeout from firing while the screen is paused; no new timeout is
        // started until another scan result is handled.
        mHandler.removeCallbacks(checkTimeOut);


        super.onPause();
    }

    // We don't need to go back.
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setup_device_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both items close this screen, and Cancel also opens MainActivity. The superclass still
        // sees every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.config_setup_device_main_action_cancel:
                finish();
                // Jump to MainContent
                MainActivity.go(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initialInfo() {

        // Expects the serializable ConfigDefaultManual that go() stored under "configuration".
        mConfiguration = (ConfigDefaultManual) getIntent().getSerializableExtra("configuration");
        mDevice = MDManager.getInstance().getSetupDevice();
        // Needs the setup device stored by go(); mDevice is dereferenced here.
        mApClient = mDevice.getAction("APClient");
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mSSID = SiteSurveySPUtils.getSSIDFromSP(this);
        mPwd = SiteSurveySPUtils.getPwdFromSP(this);

    }

    private void initialComponent() {

        mLoading = (RelativeLayout) findViewById(R.id.auto_wifi_full_loading_content);

        mSSIDTextView = (TextView) findViewById(R.id.config_auto_wifi_name);
        mSSIDTextView.setText(mSSID);

        mPwdTextView = (TextView) findViewById(R.id.config_auto_wifi_password);
        // Shows the text returned by convertPwd, not mPwd as stored.
        mPwdTextView.setText(ChangeSubStringUtil.convertPwd(mPwd));

        // An empty stored password hides the password label; INVISIBLE keeps the space it takes in
        // the layout.
        if (mPwd.equals("")) {
            findViewById(R.id.config_auto_wifi_pwd_textview).setVisibility(View.INVISIBLE);
        }

        mBtnYes = (Button) findViewById(R.id.config_auto_wifi_button_yes);
        mBtnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay is hidden only by showError; on success the activity finishes
                // instead.
                startLoading();
                startScan();

            }
        });

        mBtnNo = (Button) findViewById(R.id.config_auto_wifi_button_no);
        mBtnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is replaced by manual network selection, carrying the same
                // configuration and device.
                ScanWifiActivity.go(AutoWifiSelectedActivity.this, mConfiguration, mDevice);
                finish();
            }
        });


    }

    private void startScan() {

        mIsStartScan = true;
        // The timeout is started only once results arrive, in detectSSIDAndConnect, not here.
        mWifiManager.startScan();

    }

    private void detectSSIDAndConnect() throws JSONException {

        // The loop keeps the last match. For example, if two access points broadcast mSSID, the
        // one later in the list is used to join.
        List<ScanResult> mobileResults = mWifiManager.getScanResults();

        for(int j = 0; j < mobileResults.size(); j++) {
            ScanResult mobileResult = mobileResults.get(j);

            if (mobileResult.SSID.equals(mSSID)) {
                mResult = mobileResult;
            }
        }

        // The device receives the stored site-survey JSON rather than the phone's scan result,
        // with the password under "Key".
        JSONObject deviceResult = SiteSurveySPUtils.getResultJsonFromSP(AutoWifiSelectedActivity.this);
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("Key", mPwd);
        // The outcome arrives later as an EventActionResult in onEvent.
        mApClient.set(deviceResult, extras);

        // Time out check
        mHandler.postDelayed(checkTimeOut, 1000 * 6);

    }

    /// Receiver
    private final BroadcastReceiver mWifiScanReciever = new BroadcastReceiver() {
        // Checking and clearing the flag together means one Yes tap leads to at most one
        // detectSSIDAndConnect, even if several broadcasts arrive.
        @Override
        public void onReceive(Context c, Intent intent) {

            try {
                if (mIsStartScan) {
                    mIsStartScan = false;
                    detectSSIDAndConnect();
                }
            } catch (JSONException e) {
                // Only the stack trace is printed. No timeout is started, because postDelayed
                // comes after the set call.
                e.printStackTrace();
            }
        }
    };

    /**
     * EventBus delivers action results here while the activity is registered. Results for other
     * actions fall through unhandled.
     */
    public void onEvent(MDAction.EventActionResult evt) {

        if (evt.action.getName() == mApClient.getName()) {
            if (evt.result.status() == MDHnap.Result.Status.OK) {

                // The phone joins only when a matching scan result was found; the device request
                // has already succeeded either way.
                if (mResult != null)
                    Wifi.connectToNewNetwork(AutoWifiSelectedActivity.this, mWifiManager, mResult, mPwd, 10);

                // The timeout is cancelled before leaving, so the error dialog cannot appear after
                // the next page opens.
                mHandler.removeCallbacks(checkTimeOut);

                goNextPage();

            } else {
                // A failed result shows the same dialog as a timeout.
                showError();
            }
        }

    }

    private void startLoading() {
        mLoading.setVisibility(View.VISIBLE);
    }

    private void stopLoading() {
        mLoading.setVisibility(View.GONE);
    }

    private void goNextPage() {
        GuideConnectToRouterActivity.go(AutoWifiSelectedActivity.this, mConfiguration, mSSID);
        finish();
    }

    /**
     * Fires 6000 ms (1000 * 6) after the APClient request if no result has cancelled it.
     */
    private Runnable checkTimeOut = new Runnable() {
        @Override
        public void run() {
            showError();
        }
    };

    private void showError() {

        // A failed result also cancels the pending timeout, so the dialog is not shown twice.
        mHandler.removeCallbacks(checkTimeOut);

        // Hiding the overlay lets the user press Yes again or choose No.
        stopLoading();

        String error = getString(R.string.setup_dialog_selectanotherwifi);
        DialogUtil.alert(this, error, R.string.ok);

    }

}
