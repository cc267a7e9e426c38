package com.obnonor.dch.ui.config.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDDiscovery;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDNode;
import com.obnonor.dch.device.MDVirtualDevice;
import com.obnonor.dch.device.config.ConfigDefaultManual;
import com.obnonor.dch.ui.activity.BaseToolbarActivity;
import com.obnonor.dch.ui.activity.MainActivity;
import com.obnonor.dch.ui.view.SearchingDeviceView;
import com.obnonor.lib.utils.LogUtil;

import de.greenrobot.event.EventBus;

import org.cylatro.utils.ConfigKey;

/**
 * Looks for the device being set up once it has joined the router. A Wi-Fi device is found by LAN
 * discovery and logged in, then the time zone page follows. A Z-Wave device is found as a new
 * virtual device (an id above zwaveTargetId) on the gateway, then the naming page follows. If
 * nothing turns up in time the not-found page opens: the first search offers only another search,
 * later ones also the hardware check.
 */
public class SearchingDeviceActivity extends BaseToolbarActivity {

    private static final String TAG = "SearchingDeviceActivity";
    private static final int SEARCH_TIMEOUT_SECONDS = 60;
    private static final int VIRTUAL_DEVICE_LIST_INTERVAL_MS = 5000;

    private final Handler mHandler = new Handler();

    private ConfigDefaultManual mConfiguration;
    /**
     * The gateway for a Z-Wave device, else null.
     */
    private MDDevice mDevice;
    private int mZwaveTargetId;
    private boolean mIsFirstTime;

    private MDDiscovery mDiscovery;
    private MDDevice mNewDevice = null;
    private boolean mIsLogining = false;

    private SearchingDeviceView mSearchingDeviceView;

    public static void go(Context from, ConfigDefaultManual configuration) {
        go(from, configuration, null, -1, true);
    }

    /**
     * The gateway goes through the MDManager setup-device slot, not the intent.
     */
    public static void go(Context from, ConfigDefaultManual configuration, MDDevice device, int zwaveTargetId, boolean isFirstTime) {
        Intent intent = new Intent(from, SearchingDeviceActivity.class);
        intent.putExtra("configuration", configuration);
        MDManager.getInstance().setSetupDevice(device);
        intent.putExtra("zwaveTargetId", zwaveTargetId);
        intent.putExtra("isFirstTime", isFirstTime);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searching_device);
        setToolbarTitle(R.string.setup);

        mConfiguration = (ConfigDefaultManual) getIntent().getSerializableExtra("configuration");
        mDevice = MDManager.getInstance().getSetupDevice();
        mZwaveTargetId = getIntent().getIntExtra("zwaveTargetId", -1);
        mIsFirstTime = getIntent().getBooleanExtra("isFirstTime", true);
        mDiscovery = MDManager.getInstance().getDiscovery();

        mSearchingDeviceView = (SearchingDeviceView) findViewById(R.id.searching_device_view);
        mSearchingDeviceView.setDeviceImage(mConfiguration.getDeviceSmallIconId());
        TextView description = (TextView) findViewById(R.id.searching_device_description);
        description.setText(String.format(getString(R.string.searching_device_description), mConfiguration.getDeviceDisplayName()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        startSearching();
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        stopSearching();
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
            case R.id.config_setup_device_main_action_cancel:
                finish();
                MainActivity.go(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The search runs until the device is found or the time is up
    }

    private void startSearching() {
        mSearchingDeviceView.startLoadingAnimation();
        if (mConfiguration.isZwave()) {
            mHandler.post(getVirtualDeviceList);
        } else {
            mDiscovery.startDiscovery(SEARCH_TIMEOUT_SECONDS);
        }
        mHandler.postDelayed(onSearchTimeout, SEARCH_TIMEOUT_SECONDS * 1000);
    }

    private void stopSearching() {
        mHandler.removeCallbacks(getVirtualDeviceList);
        mHandler.removeCallbacks(onSearchTimeout);
        mDiscovery.stopDiscovery();
        mSearchingDeviceView.stopLoadingAnimation();
    }

    /**
     * Asks the gateway for its virtual devices every few seconds; the gateway itself parses the
     * answer into its device list.
     */
    private Runnable getVirtualDeviceList = new Runnable() {
        @Override
        public void run() {
            MDAction action = MDManager.getInstance().getHnapMapping().getDeviceAction(mDevice, ConfigKey.KEY_VDLIST);
            action.get(null);
            mHandler.postDelayed(this, VIRTUAL_DEVICE_LIST_INTERVAL_MS);
        }
    };

    private Runnable checkNewVirtualDevice = new Runnable() {
        @Override
        public void run() {
            for (MDVirtualDevice virtualDevice : mDevice.getDevices()) {
                if (virtualDevice.getId() > mZwaveTargetId) {
                    stopSearching();
                    NewDeviceSetupActivity.go(SearchingDeviceActivity.this, mConfiguration, mDevice, virtualDevice.getId());
                    finish();
                    return;
                }
            }
        }
    };

    private Runnable onSearchTimeout = new Runnable() {
        @Override
        public void run() {
            stopSearching();
            DeviceNotFoundActivity.go(SearchingDeviceActivity.this, mConfiguration, mDevice, mZwaveTargetId,
                    mIsFirstTime ? DeviceNotFoundActivity.WhichBtnBeShown.SEARCH_AGAIN : DeviceNotFoundActivity.WhichBtnBeShown.ALL);
            finish();
        }
    };

    public void onEventMainThread(MDAction.EventActionResult evt) {
        // Posted, so the gateway has parsed the list before it is checked
        if (mConfiguration.isZwave() && evt.action.getDevice() == mDevice && ConfigKey.KEY_VDLIST.equals(evt.action.getName())) {
            mHandler.post(checkNewVirtualDevice);
        }
    }

    public void onEventMainThread(MDDiscovery.EventDeviceDiscovered evt) {
        MDNode node = evt.node;
        boolean correctNode = false;
        boolean correctMyDlinkr = false;
        // Matched on the home network, where a new device not bound yet says Sinker: a recovered
        // device by MAC among bound ones, a new one by MAC, or by model when the MAC is not known
        // yet, among unbound ones.
        if (mConfiguration.isRecoveryMode()) {
            if (node.getDcs().equals(ConfigKey.DCS_GERVAIS)) {
                correctNode = mConfiguration.getDeviceMac().equalsIgnoreCase(node.getMACAddress());
                correctMyDlinkr = !node.canBind();
            }
        } else if (node.getDcs().equals(ConfigKey.DCS_SINKER)) {
            if (mConfiguration.getDeviceMac() != null) {
                correctNode = mConfiguration.getDeviceMac().equalsIgnoreCase(node.getMACAddress());
            } else {
                correctNode = mConfiguration.getDeviceName().startsWith(node.getModelNumber());
                if (correctNode) {
                    mConfiguration.setDeviceMac(node.getMACAddress(), false);
                }
            }
            correctMyDlinkr = node.canBind();
        }

        if (correctNode && correctMyDlinkr && !mIsLogining) {
            mIsLogining = true;
            stopSearching();
            if (!node.isDch() && !node.isLHIpcam()) {
                initDevice(node, ConfigKey.LOGIN_ADMIN_IPCAM, "");
            } else if (mConfiguration.getDevicePinCode() != null) {
                initDevice(node, ConfigKey.LOGIN_ADMIN_NORMAL, mConfiguration.getDevicePinCode());
            } else {
                InputPinCodeActivity.go(this, mConfiguration, node);
                finish();
            }
        }
    }

    private void initDevice(MDNode node, String userName, String password) {
        node.setAuth(userName, password);
        mNewDevice = MDDevice.init(node);
        mNewDevice.init();
    }

    public void onEventMainThread(MDDevice.EventStatusChanged event) {
        if (mNewDevice == null || event.device != mNewDevice) {
            return;
        }
        if (event.status == MDDevice.Status.READY) {
            SetupTimeZoneActivity.go(this, mConfiguration, mNewDevice);
            finish();
        } else if (event.status == MDDevice.Status.ERROR) {
            LogUtil.e(TAG, "Login to the new device failed");
            mNewDevice = null;
            showTryAgainAlert(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mIsLogining = false;
                    startSearching();
                }
            });
        }
    }
}
