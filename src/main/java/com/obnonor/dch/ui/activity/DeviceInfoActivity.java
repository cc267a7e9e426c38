/*
 * Shows a device's information list and, for gateways and meters, a theme header where the user
 * edits the name and icon. onCreate builds the list and configures the header only when a device
 * is present, and the header is hidden for other device types. While the activity is started, it
 * listens on the default EventBus for action results. A finished factory reset removes the device
 * and returns to the main screen, and any other successful action refreshes the list. The toolbar
 * back button and the back key share one path, which lets the header block leaving for gateways
 * and meters.
 */
package com.obnonor.dch.ui.activity;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.dch.ui.adapter.DeviceInfoAdapter;
import com.obnonor.dch.ui.config.BGImageConfig;
import com.obnonor.dch.ui.config.DeviceImageConfig;
import com.obnonor.dch.ui.fragment.DetailThemeFragment;
import com.obnonor.lib.utils.LogUtil;

import de.greenrobot.event.EventBus;

import org.belderio.utils.DeviceIconUtil;
import org.lanlato.utils.Promise;

public class DeviceInfoActivity extends BaseActivity implements DetailThemeFragment.OnThemeChangedListener {

    private final static String TAG = "DeviceInfoActivity";

    ListView mDeviceInfoListView;
    private DeviceInfoAdapter mInfoAdapter;
    private DetailThemeFragment mThemeFragment;

    /**
     * Last icon and background chosen by onIconPicked or onIconReset; the background is always
     * derived from the icon.
     */
    private DeviceImageConfig.DeviceIcon mDeviceIcon;
    private BGImageConfig.BGColor mBGColor;

    private Context mContext;

    /**
     * Starts this screen from any Context, with the device attached to the intent through
     * IntentWithDevice.
     */
    public static final void go(Context context, MDBaseDevice device) {
        Intent intent = IntentWithDevice(context, DeviceInfoActivity.class, device);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        setContentView(R.layout.activity_device_info);
        setToolbarTitle(R.string.information);
        setToolbarBackEnabled(true);

        // The theme fragment is declared in the layout, so it is looked up rather than added;
        // initialThemeFragment later configures or hides it.
        mThemeFragment = (DetailThemeFragment) getFragmentManager()
                .findFragmentById(R.id.detail_theme);

        initialDevice();

        // Without a device, neither the header nor the list is set up, and mInfoAdapter stays
        // null.
        if (mDevice != null) {
            initialThemeFragment();

            mDeviceInfoListView = (ListView) findViewById(R.id.deviceInfoList);
            mInfoAdapter = new DeviceInfoAdapter(mContext, mDevice);
            mDeviceInfoListView.setAdapter(mInfoAdapter);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration spans onStart to onStop, so action results that arrive while the activity
        // is stopped are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(final MDAction.EventActionResult e) {
        LogUtil.d(TAG, "Action \"" + e.action.getName() + "\" result: "
                + e.result.status().name() + ", " + e.result.msg());
        // Factory reset is matched by action name. Both OK and REBOOT count as success: the device
        // is removed locally and the user is sent to MainActivity. Any other status shows a retry
        // alert.
        if (e.action.getName().equals("FactoryReset")) {
            switch (e.result.status()) {
                case OK:
                case REBOOT:
                    MDManager.getInstance().removeDevice((MDDevice) mDevice);
                    MainActivity.go(mContext);
                    break;
                default:
                    showTryAgainAlert();
                    break;
            }
        }
        else if (e.result.status() == MDHnap.Result.Status.OK) {
            LogUtil.d(TAG, "Action \"" + e.action.getName() + "\" value: " + e.value);
            // For every action other than factory reset, only an OK result matters; the list is
            // redrawn to show the updated value.
            mInfoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackKeyDown();
                break;
            default:
                break;
        }
        // Returns true for every item, so each menu selection counts as handled.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rtn = true;
        // Back is always consumed here; onBackKeyDown decides whether the screen actually closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackKeyDown();
        }
        else {
            rtn = super.onKeyDown(keyCode, event);
        }
        return rtn;
    }

    private void onBackKeyDown() {
        // For gateways and meters, the screen closes only if the theme fragment's
        // onTitleTextChanged returns true and otherwise stays open. Other types, or no device,
        // close at once.
        if (mDevice != null && (mDevice.getType() == MDBaseDevice.Type.Gateway ||
                mDevice.getType() == MDBaseDevice.Type.Meter)) {
            if (mThemeFragment.onTitleTextChanged()) {
                finish();
            }
        }
        else {
            finish();
        }
    }

    private void initialThemeFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (mDevice.getType() == MDBaseDevice.Type.Gateway ||
                mDevice.getType() == MDBaseDevice.Type.Meter) {
            mThemeFragment.setMode(DetailThemeFragment.Mode.DEVICE);
            mThemeFragment.setTitle(mDevice.getDisplayName());
            mThemeFragment.setListener(this);
            DeviceIconUtil.initialTheme(mContext, mDevice, mThemeFragment);
        }
        else {
            // Other device types get no theme header; the fragment is hidden in a committed
            // transaction.
            ft.hide(mThemeFragment).commit();
        }
    }

    @Override
    public boolean onNameChanged(String name) {
        // Accepts every name: it is stored as the device nickname, and true is returned.
        mDevice.setNickName(name);
        return true;
    }

    @Override
    public void onNameFocusChanged(Boolean hasFocus) {
        // Temporarily disable ListView when EditText is focused
        mDeviceInfoListView.setEnabled(!hasFocus);
    }

    @Override
    public void onIconPicked(int no) {
        // no is an ordinal into DeviceIcon.values(), so it must be in range or this throws
        // ArrayIndexOutOfBoundsException. The view is updated before the choice is sent to the
        // cloud.
        mDeviceIcon = DeviceImageConfig.DeviceIcon.values()[no];
        mBGColor = DeviceImageConfig.getBGColor(mDeviceIcon);
        DeviceIconUtil.setThemeIconAndBGView(mContext, mThemeFragment, mDeviceIcon, mBGColor);
        DeviceIconUtil.updateIconToCloud(mContext, mDevice, mDeviceIcon, mBGColor, mThemeFragment);
    }

    @Override
    public void onPhotoChanged(Bitmap photo, String bgColor) {
        // If setting the photo fails, initialTheme rebuilds the header from the device on the main
        // thread.
        mDevice.getDecor().setIcon(photo, bgColor).fail(new Promise.FailOnMainThread() {
            @Override
            public void onFail(Exception e) {
                DeviceIconUtil.initialTheme(mContext, mDevice, mThemeFragment);
            }
        });
    }

    @Override
    public void onIconReset() {
        // Same steps as onIconPicked, but with the default icon for the device type.
        mDeviceIcon = DeviceImageConfig.getDefaultIcon(mDevice.getType());
        mBGColor = DeviceImageConfig.getBGColor(mDeviceIcon);
        DeviceIconUtil.setThemeIconAndBGView(mContext, mThemeFragment, mDeviceIcon, mBGColor);
        DeviceIconUtil.updateIconToCloud(mContext, mDevice, mDeviceIcon, mBGColor, mThemeFragment);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View focused = getCurrentFocus();
        if (focused != null) {
            Boolean isEditTextFocused = focused instanceof EditText;
            Boolean isUpMotion = ev.getAction() == MotionEvent.ACTION_UP;
            // Acts only on a finger-up event while an EditText has focus and the touch lands
            // outside it. Touches inside the toolbar are excluded. The event still reaches super
            // in every case.
            if (isUpMotion && isEditTextFocused && !pointInsideView(ev, focused)) {
                if (getToolbar() == null || !pointInsideView(ev, getToolbar())) {
                    mThemeFragment.onTitleTextChanged();
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    private boolean pointInsideView(MotionEvent ev, View view) {
        int[] vCoordinates = new int[2];
        view.getLocationOnScreen(vCoordinates);
        // Converts the screen position into the view's parent coordinates by subtracting the
        // view's screen origin and adding its left and top offsets. For example, a view with left
        // 20, drawn at screen x 100 and touched at raw x 150, gives x = 70.
        float x = ev.getRawX() + view.getLeft() - vCoordinates[0];
        float y = ev.getRawY() + view.getTop() - vCoordinates[1];

        // The edges themselves count as inside.
        if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom())
            return false;
        return true;
    }
}
