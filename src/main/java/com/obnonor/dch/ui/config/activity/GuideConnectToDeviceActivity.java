/*
 * Guides the phone onto the device's own Wi-Fi, finds the device there and logs in, then moves on
 * to choosing the home Wi-Fi. If the configuration has an exact SSID and asks for auto-connect,
 * onResume starts a scan. Its broadcast runs mDetectWifi, which retries joining every 5 s and,
 * once connected, posts doDiscovery 10 s later. The Next button starts discovery directly when the
 * SSID already matches. Discovery results arrive through the EventBus handler for discovered
 * devices, which logs in to the matching node, and the status-change handler moves on when that
 * device is READY. The loading overlay's visibility acts as the "flow running" flag checked by the
 * receiver and runnables.
 */
package com.obnonor.dch.ui.config.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDDiscovery;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDNode;
import com.obnonor.dch.device.config.ConfigDefaultManual;
import com.obnonor.dch.ui.activity.BaseToolbarActivity;
import com.obnonor.dch.ui.activity.MainActivity;
import com.obnonor.dch.ui.view.ScrollableTextView;
import com.obnonor.lib.utils.DialogUtil;
import com.obnonor.lib.utils.LogUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.cylatro.utils.SiteSurveySPUtils;
import org.cylatro.utils.Wifi;

public class GuideConnectToDeviceActivity extends BaseToolbarActivity {

    private static final String TAG = "GuideConnectToDeviceActivity";
    private final Handler mHandler = new Handler();

    private MDDiscovery mDiscovery;
    private MDDevice mNewDevice = null;
    private WifiManager mWifiManager;
    /**
     * Set on the first matching node so that later discovery events for the same device do not
     * start a second login.
     */
    private boolean mIsLogining = false;

    private ScrollableTextView mDescriptionTextView;
    private ImageView mDeviceImageView;
    private Button mNextButton;
    private RelativeLayout mLoadingContent;

    private ConfigDefaultManual mConfiguration;

    private String mDefaultDeviceSSID;
    /**
     * Holds either the exact configured SSID or, for default SSIDs, the prefix before "XXXX" that
     * isCorrectSsid matches against.
     */
    private String mJudgementDeviceSSID;
    /**
     * Counts mDetectWifi rounds and is reset to 0 each time onResume starts an auto-connect scan.
     */
    private int mTryCount = 0;
    /**
     * Makes the scan receiver act only on the first result after our own startScan, not on later
     * system scans.
     */
    private boolean mIsStartScan = false;

    private List<ScanResult> mSsidScanResult;

    public static void go(Activity from, ConfigDefaultManual device) {
        Intent intent = new Intent(from, GuideConnectToDeviceActivity.class);
        intent.putExtra("configuration", device);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_connect_to_device);

        initialActionBar();
        initialDeviceInfo();
        initialComponent();
    }

    @Override
    public void onResume() {
        // Registering here and unregistering in onPause means discovery and status events are
        // handled only while the screen is in front.
        EventBus.getDefault().register(this);
        registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // Auto-connect needs an exact SSID, so default-SSID configurations rely on the user
        // joining the network and pressing Next.
        if (mConfiguration.getDeviceSSID() != null) {
            if (mConfiguration.needAutoConnect()) {
                showLoading();
                mTryCount = 0;
                mIsStartScan = true;
                mWifiManager.startScan();
            }
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mWifiScanReceiver);
        // Cancels every pending runnable and stops discovery so nothing fires after leaving.
        // Hiding the loading overlay also makes any runnable already running skip its work.
        mHandler.removeCallbacks(mDetectWifi);

        hideLoading();
        mHandler.removeCallbacks(doDiscovery);
        mHandler.removeCallbacks(onDiscoveryTimeout);
        mDiscovery.stopDiscovery();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_setup_device_main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                goBackManualTargetPage();
                break;
            case R.id.config_setup_device_main_action_cancel:
                finish();
                MainActivity.go(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the manual setup page and finishes this one before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        goBackManualTargetPage();
        super.onBackPressed();
    }

    private void initialActionBar() {
        setToolbarTitle(R.string.config_connect_to_device_action_title);
        setToolbarBackEnabled(true);
    }

    private void initialDeviceInfo() {
        mConfiguration = (ConfigDefaultManual) this.getIntent().getSerializableExtra("configuration");
        mDiscovery = MDManager.getInstance().getDiscovery();
        mWifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (mConfiguration.getDeviceSSID() != null) {
            mDefaultDeviceSSID = mConfiguration.getDeviceSSID();
            mJudgementDeviceSSID = mDefaultDeviceSSID;
        }
        else {
            mDefaultDeviceSSID = mConfiguration.getDeviceDefaultSSID();
            // The default SSID must contain "XXXX". For example, "Cam-XXXX" gives the prefix
            // "Cam-", so any network starting with "Cam-" counts as the device's.
            mJudgementDeviceSSID = mConfiguration.getDeviceDefaultSSID().substring(0, mConfiguration.getDeviceDefaultSSID().indexOf("XXXX"));
        }
    }

    private void initialComponent() {
        mDescriptionTextView = (ScrollableTextView) findViewById(R.id.config_connect_to_device_description);
        // The format gets the color resource's string with its first three characters dropped,
        // plus the SSID to show.
        mDescriptionTextView.setText(Html.fromHtml(String.format(getString(R.string.config_connect_to_device_description), getString(R.color.blue_config_dl_style).substring(3), mDefaultDeviceSSID)));
        mDeviceImageView = (ImageView) findViewById(R.id.config_connect_to_device_image);
        mDeviceImageView.setImageResource(mConfiguration.getDeviceConnectToDeviceImageId());
        mNextButton = (Button) findViewById(R.id.config_connect_to_device_button);
        mNextButton.setOnClickListener(mNextClickListener);
        mLoadingContent = (RelativeLayout)findViewById(R.id.config_connect_to_device_progress);
    }

    private final View.OnClickListener mNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // On Android 6.0 and later, location must be on before the SSID check. Otherwise a
            // dialog asks for it.
            if (isLocationEnable(GuideConnectToDeviceActivity.this)) {
                if (isCorrectSsid()) {
                    showLoading();
                    doDiscovery.run();
                }else{
                    showCorrectSSIDDialog();
                }
            }else {
                showGpsEnableDialog();
            }
        }
    };

    private final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Acts only while the overlay is shown and a scan was requested. It clears the flag
            // and removes any pending mDetectWifi first, so only one retry chain runs.
            if (mLoadingContent.getVisibility() == View.VISIBLE && mIsStartScan) {
                mIsStartScan = false;
                mSsidScanResult = mWifiManager.getScanResults();
                mHandler.removeCallbacks(mDetectWifi);
                mHandler.post(mDetectWifi);
            }
        }
    };

    private Runnable mDetectWifi = new Runnable() {
        @Override
        public void run() {
            WifiInfo info = mWifiManager.getConnectionInfo();
            SupplicantState mSupState = info.getSupplicantState();
            NetworkInfo.DetailedState mWifiState = WifiInfo.getDetailedStateOf(mSupState);
            // Up to 10 attempts, 5 s apart, which is about 50 s, and more while the phone is still
            // connecting. While the phone is on another network, it tries to join the scanned
            // network whose SSID matches.
            if(mTryCount < 10 || mWifiState == NetworkInfo.DetailedState.CONNECTING) {
                mTryCount++;
                if (!isCorrectSsid()) {
                    // Joins the first scanned network whose SSID equals the configured SSID; if
                    // none matches, this round only waits and retries.
                    for (ScanResult sr : mSsidScanResult) {
                        if (sr.SSID.equals(mConfiguration.getDeviceSSID())) {
                            Wifi.connectToNewNetwork(GuideConnectToDeviceActivity.this, mWifiManager, sr, null, 10);
                            break;
                        }
                    }
                }else{
                    // Once on the right network and connected or getting an address, it waits 10 s
                    // before discovery and returns without rescheduling, which ends the retry
                    // chain.
                    if (mWifiState == NetworkInfo.DetailedState.CONNECTED || mWifiState == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                        mHandler.postDelayed(doDiscovery, 10000);
                        return;
                    }
                }
                // Covers both cases where joining is still pending: the phone is on the wrong
                // network, or it is on the right SSID but not yet connected.
                mHandler.postDelayed(this, 5000);
            }else{
                // After the last attempt the failure dialog is shown.
                if (mWifiState != NetworkInfo.DetailedState.CONNECTING) {
                    showCorrectSSIDDialog();
                    hideLoading();
                }
            }
        }
    };

    private Runnable doDiscovery = new Runnable() {
        @Override
        public void run() {
            if(mLoadingContent.getVisibility() == View.VISIBLE) {
                // Discovery runs with the argument 40, and a separate timeout is posted after
                // 40000 ms to stop it.
                mDiscovery.startDiscovery(40);
                mHandler.postDelayed(onDiscoveryTimeout, 40000);
            }
        }
    };

    private Runnable onDiscoveryTimeout = new Runnable() {
        @Override
        public void run() {
            mDiscovery.stopDiscovery();
            //if not found device
            if(mLoadingContent.getVisibility() == View.VISIBLE) {
                hideLoading();
                showCorrectSSIDDialog();
            }
        }
    };

    /**
     * In recovery mode, only nodes with DCS "Gervais" and the configured MAC count, and only when
     * canBind is false. Otherwise, only DCS "24601" nodes that canBind count. They are matched by
     * MAC when one is known, or else by the device name starting with the model number, for
     * example "ABC-100 Camera" with model "ABC-100".
     */
    public void onEvent(MDDiscovery.EventDeviceDiscovered evt) {
        MDNode node = evt.node;
        boolean correctNode = false;
        boolean correctMyDlinkr = false;
        if(mConfiguration.isRecoveryMode()) {
            if (node.getDcs().equals("Gervais")) {
                correctNode = mConfiguration.getDeviceMac().equalsIgnoreCase(node.getMACAddress());
                // Gervais device need to avoid mydlinkr
                if (!node.canBind()) {
                    correctMyDlinkr = true;
                } else correctMyDlinkr = false;
            }
        } else if (node.getDcs().equals("24601")) {
            if (mConfiguration.getDeviceMac() != null) {
                correctNode = mConfiguration.getDeviceMac().equalsIgnoreCase(node.getMACAddress());
            } else {
                correctNode = mConfiguration.getDeviceName().startsWith(node.getModelNumber());
                // The MAC of the first name-matched node is stored, so later events are matched by
                // MAC.
                if (correctNode) mConfiguration.setDeviceMac(node.getMACAddress(),false);
            }
            correctMyDlinkr = node.canBind();
        }

        if (correctMyDlinkr && correctNode && !mIsLogining) {
            mIsLogining = true;
            // Devices that are neither DCH nor LH ipcam log in as "admin" with an empty password;
            // the others need a pin code.
            if(!node.isDch()) {
                if (!node.isLHIpcam())
                    initDevice(node, "admin", "");
                else {
                    //dch & lh ipcam need pin code
                    detectPinCodeAndInit(node);
                }
            }else {
                //dch need pin code
                detectPinCodeAndInit(node);
            }

        }
    }

    /**
     * With a known pin, it logs in as "Admin". Otherwise the node is handed to the pin entry
     * screen and this screen closes.
     */
    private void detectPinCodeAndInit(MDNode node){
        if(mConfiguration.getDevicePinCode() != null)
            initDevice(node, "Admin", mConfiguration.getDevicePinCode());
        else {
            InputPinCodeActivity.go(this, mConfiguration, node, true);
            finish();
        }
    }

    /**
     * The login result is not returned here; it arrives later as an EventStatusChanged for the new
     * device.
     */
    private void initDevice(MDNode node, String userName, String password) {
        node.setAuth(userName, ""+password);
        mNewDevice = MDDevice.init(node);
        mNewDevice.init();
    }

    public void onEvent(MDDevice.EventStatusChanged event){
        // Comparing MACs makes READY events from other devices be ignored. A saved site-survey
        // result leads to the auto-selected Wi-Fi page, and otherwise to a fresh scan page.
        if (event.status == MDDevice.Status.READY && mNewDevice != null && event.device.getMACAddress().equals(mNewDevice.getMACAddress())){
            if(SiteSurveySPUtils.hasPreSSIDResult(this)){
                AutoWifiSelectedActivity.go(GuideConnectToDeviceActivity.this, mConfiguration, mNewDevice);
            }else{
                ScanWifiActivity.go(GuideConnectToDeviceActivity.this, mConfiguration, mNewDevice);
            }
            finish();
        }else if(event.status == MDDevice.Status.ERROR) {
            showTryAgainAlert();
        }else{
            LogUtil.e(TAG,"Event status:"+event.status);
        }
    }

    /**
     * Returns true below Android 6.0 or for a null activity. Otherwise, either the network or the
     * GPS location provider being on is enough.
     */
    public boolean isLocationEnable(Activity activity) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (null != activity) {
                LocationManager locationManager = ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
                result = (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            }
        }
        return result;
    }

    /**
     * Uses an exact match when the configuration has an SSID, and otherwise a prefix match against
     * the part before "XXXX".
     */
    private boolean isCorrectSsid() {
        String currentSSID = Wifi.getCurrentWifiSSID(GuideConnectToDeviceActivity.this);
        if (mConfiguration.getDeviceSSID() != null) {
            return  currentSSID.equals(mConfiguration.getDeviceSSID());
        }else{
            return currentSSID.startsWith(mJudgementDeviceSSID);
        }
    }

    private void goBackManualTargetPage() {
        DefaultManualActivity.goTargetPage(this, mConfiguration);
        finish();
    }

    private void showLoading(){
        mLoadingContent.setVisibility(View.VISIBLE);
    }

    private void hideLoading(){
        mLoadingContent.setVisibility(View.GONE);
    }

    private void showCorrectSSIDDialog() {
        String checkSSIDDescription = String.format(getString(R.string.check_ssid), mDefaultDeviceSSID);
        DialogUtil.alert(this, checkSSIDDescription, R.string.ok);
    }

    private void showGpsEnableDialog() {
        String enableLocation = getString(R.string.pop_enable_location);
        DialogUtil.alert(this, enableLocation, R.string.ok);
    }


}
