/*
 * Shows one device's detail screen: a theme header for its name and icon, and an expandable list
 * of the device's actions filled by DeviceDetailAdapter, or by IPCamDetailAdapter for cameras.
 * onCreate loads the device and wires up the list, pull-to-refresh and theme listeners. Action
 * results arrive through EventBus between onStart and onStop, and they refresh the list. While the
 * screen is resumed, a Timer re-reads one log action every minute. Group clicks open the matching
 * settings or log screen, some only after camera data has been fetched, and the siren sound picker
 * reports back through onActivityResult.
 */
package com.obnonor.dch.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDActionHelper;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.MDVirtualDevice;
import com.obnonor.dch.device.ipcam.MDBaseIpcam;
import com.obnonor.dch.device.ipcam.MDMotionDetection;
import com.obnonor.dch.device.ipcam.MDSoundDetection;
import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.dch.ui.adapter.DeviceDetailAdapter;
import com.obnonor.dch.ui.adapter.IPCamDetailAdapter;
import com.obnonor.dch.ui.config.BGImageConfig;
import com.obnonor.dch.ui.config.DeviceImageConfig;
import com.obnonor.dch.ui.fragment.DetailThemeFragment;
import com.obnonor.lib.utils.LogUtil;
import com.yalantis.pulltorefresh.library.PullToRefreshView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.belderio.utils.DeviceIconUtil;
import org.lanlato.utils.Promise;

public class DeviceDetailActivity extends BaseActivity implements
        DetailThemeFragment.OnThemeChangedListener {

    private static final String TAG = "DeviceDetailActivity";

    private PullToRefreshView mRefreshView;
    private DetailThemeFragment mThemeFragment;
    private ExpandableListView mDeviceDetailListView;
    private DeviceDetailAdapter mDetailAdapter;
    private Context mContext;
    Handler mainHandler;

    private DeviceImageConfig.DeviceIcon mDeviceIcon;
    private BGImageConfig.BGColor mBGColor;

    /**
     * Request code for SelectSoundActivity; onActivityResult matches on it to read the chosen
     * sound.
     */
    private static final int REQUEST_CHOOSE_SOUND = 0x0B;

    /**
     * Non-null only while a log refresh is scheduled; startLogUpdate and stopLogUpdate use null as
     * the "not running" marker.
     */
    private Timer mLogUpdateTimer = null;
    /**
     * The log action polled by the timer, chosen once in onCreate; it stays null when the device
     * has none of the listed log actions.
     */
    private MDAction mLogAction = null;
    private static final long LOG_REFRESH_TIMEOUT = 60000;

    /**
     * Order matters: onCreate takes the first entry the device exposes. For example, a device with
     * both SmokeDetectorLogs and SmartLockLogs polls SmokeDetectorLogs.
     */
    private static final ArrayList<DeviceDetailAdapter.ActionType> LOG_UPDATE_LIST =
            new ArrayList<DeviceDetailAdapter.ActionType>() {
                {
                    add(DeviceDetailAdapter.ActionType.MotionDetectorLogs);
                    add(DeviceDetailAdapter.ActionType.WaterDetectorLogs);
                    add(DeviceDetailAdapter.ActionType.SmokeDetectorLogs);
                    add(DeviceDetailAdapter.ActionType.SoundDetectorLogs);
                    add(DeviceDetailAdapter.ActionType.SmartLockLogs);
                }
            };

    /**
     * Static launcher; the device is packed into the intent by IntentWithDevice from BaseActivity.
     */
    public static final void go(Context context, MDBaseDevice baseDevice) {
        Intent intent = IntentWithDevice(context, DeviceDetailActivity.class, baseDevice);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);
        mRefreshView = (PullToRefreshView) findViewById(R.id.refresh_view);
        mThemeFragment = (DetailThemeFragment) getFragmentManager().findFragmentById(R.id.detail_theme);
        mDeviceDetailListView = (ExpandableListView) findViewById(R.id.device_detail_list);
        mContext = this;
        mainHandler = new Handler(mContext.getMainLooper());

        // initialDevice fills mDevice from the launching intent; if it stays null, none of the
        // list, theme or refresh wiring below is set up.
        initialDevice();
        if (mDevice != null) {
            setActionBar();
            mThemeFragment.setMode(DetailThemeFragment.Mode.DEVICE);
            mThemeFragment.setTitle(mDevice.getDisplayName());
            mThemeFragment.setListener(this);
            DeviceIconUtil.initialTheme(mContext, mDevice, mThemeFragment);

            mDetailAdapter = new DeviceDetailAdapter(mContext, mDevice);
            // Cameras replace the generic adapter so that the camera-specific groups are shown.
            if (mDevice instanceof MDBaseIpcam) {
                mDetailAdapter = new IPCamDetailAdapter(mContext, mDevice);
            }
            mDeviceDetailListView.setAdapter(mDetailAdapter);
            mDeviceDetailListView.setOnGroupClickListener(mDetailActionOnClickListener);
            mDeviceDetailListView.setOnGroupExpandListener(mGroupExpandListener);

            mRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Asks the adapter to re-read its action values; the spinner is stopped in
                    // onEventMainThread when a result event arrives.
                    mDetailAdapter.getValuesForActions();
                }
            });

            for (DeviceDetailAdapter.ActionType act : LOG_UPDATE_LIST) {
                mLogAction = mDevice.getAction(act.name());
                if (mLogAction != null) {
                    // If no listed action exists, mLogAction stays null and startLogUpdate never
                    // schedules anything.
                    break;  // Use the first found log action as update timer's actor
                }
            }
        }
    }

    /**
     * Schedules one run LOG_REFRESH_TIMEOUT (60000 ms) later. Because the task reschedules itself,
     * reads repeat every minute until stopLogUpdate is called. The null check keeps a second timer
     * from being created while one is pending.
     */
    private void startLogUpdate() {
        if (mLogUpdateTimer == null && mLogAction != null) {
            mLogUpdateTimer = new Timer();
            mLogUpdateTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Use action's get() to get latest log from device when log timer ticks up
                    mLogAction.get(MDActionHelper.defaultLogArguments());
                    // The stop must come first because startLogUpdate only schedules when the
                    // field is null. Cancelling the timer from inside its own task lets this run
                    // finish and drops only future runs.
                    stopLogUpdate();    // always stop and start for new timeout period.
                    startLogUpdate();
                }
            }, LOG_REFRESH_TIMEOUT);
        }
    }

    /**
     * purge clears cancelled tasks from the queue, and nulling the field lets startLogUpdate
     * schedule again later.
     */
    private void stopLogUpdate() {
        if (mLogUpdateTimer != null) {
            mLogUpdateTimer.cancel();
            mLogUpdateTimer.purge();
            mLogUpdateTimer = null;
        }
    }

    @Override
    protected void onPause() {
        // Together with onResume, this limits log polling to the time the screen is in the
        // foreground.
        stopLogUpdate();        // Stop log refresh
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws with values that may have changed while another screen was on top.
        mDetailAdapter.notifyDataSetChanged();
        startLogUpdate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so result events are not delivered to a
        // stopped screen.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(MDAction.EventActionResult event) {
        LogUtil.d(event.verb + "Action \"" + event.action.getName() + "\" result: " + event.result.status().name() + ", "
                + event.result.msg());
        // Every result, successful or not, ends the pull-to-refresh spinner.
        mRefreshView.setRefreshing(false);
        if (event.result.status() == MDHnap.Result.Status.OK) {
            LogUtil.d("Action \"" + event.action.getName() + "\" value: " + event.value);
            // A vmId of -1 means the event is not tied to a virtual device. Otherwise the list is
            // redrawn only on a match: an event with vmId 3 is ignored on a virtual device whose
            // id is 5.
            if (mDevice instanceof MDVirtualDevice && event.vmId != -1) {
                MDVirtualDevice vd = (MDVirtualDevice) mDevice;
                LogUtil.d("Action event vm_id:" + event.vmId + ",  Device vm_id:" + vd.getId());
                if (event.vmId == vd.getId())
                    mDetailAdapter.notifyDataSetChanged();
            } else {
                mDetailAdapter.notifyDataSetChanged();
            }

            // A successful play or stop updates the cached SirenAlarmIsPlaying value, so the list
            // shows the siren state without another fetch.
            if (event.action.getName().equals("SirenAlarmPlay")) {
                mDevice.getAction(DeviceDetailAdapter.ActionType.SirenAlarmIsPlaying.name()).setCache(true);
            } else if (event.action.getName().equals("SirenAlarmStop")) {
                mDevice.getAction(DeviceDetailAdapter.ActionType.SirenAlarmIsPlaying.name()).setCache(false);
            }
        } else if (event.verb == MDHnap.Verb.Set && event.action.getName().equals(DeviceDetailAdapter.ActionType.SmartLockState.name())) {
            // When locking or unlocking fails, the state is fetched again; a failed fetch is not
            // repeated.
            mDevice.getAction(DeviceDetailAdapter.ActionType.SmartLockState.name()).get(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up/home button behaves like the back key, and every item is reported as handled.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackKeyDown();
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CHOOSE_SOUND:
                if (resultCode == RESULT_OK) {
                    // A missing extra reads as 0, and only positive values are sent to the device.
                    int selected = data.getIntExtra("sound_selected", 0);
                    if (selected > 0) {
                        MDAction sirensAlarmSelectedSound = mDevice.getAction(DeviceDetailAdapter.ActionType.SirenAlarmSelectedSound.name());
                        if (sirensAlarmSelectedSound != null) {
                            sirensAlarmSelectedSound.set(selected, null);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean eventHandled;
        // The back key is always consumed, even when onBackKeyDown keeps the activity open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackKeyDown();
            eventHandled = true;
        } else {
            eventHandled = super.onKeyDown(keyCode, event);
        }

        return eventHandled;
    }

    private void onBackKeyDown() {
        // The activity closes only when the theme fragment's onTitleTextChanged returns true;
        // otherwise it stays open.
        if (mThemeFragment.onTitleTextChanged()) {
            finish();
        }
    }

    /**
     * Maps the clicked group's ActionType to a screen or an inline action; groups not listed here
     * do nothing beyond the list's own handling.
     */
    private ExpandableListView.OnGroupClickListener mDetailActionOnClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView expandableListView, View view, int position, long id) {
            DeviceDetailAdapter.ActionType actionType = mDetailAdapter.getGroup(position);
            switch (actionType) {
                case Info:
                    DeviceInfoActivity.go(mContext, mDevice);
                    break;
                case Schedule:
                    // The schedule screen opens only after the adapter has fetched the schedule
                    // successfully.
                    if (mDetailAdapter.scheduleFetchSuccess) {
                        ScheduleActivity.go(mContext, mDevice, true);
                    }
                    break;
                case MotionDetectorLogs:
                case SoundDetectorLogs:
                case WaterDetectorLogs:
                case SmokeDetectorLogs:
                case SmartLockLogs:
                    DetectionLogActivity.go(mContext, mDevice, actionType.name());
                    break;
                case ContactSensorState:
                    DetectionLogActivity.go(mContext, mDevice, "ContactSensorLogs");
                    break;
                case TemperatureSensorCurrent:
                    MDAction action = mDevice.getAction("TemperatureSensorLimit");
                    // Without a limits action or its cached value, a tap flips the unit flag, for
                    // example from false to true. commit writes it synchronously before the list
                    // is redrawn with the new unit.
                    if (action == null || action.getCached() == null) {
                        // No limit settings available: toggle the temperature unit instead
                        SharedPreferences sharedPref = mContext.getSharedPreferences("TermometerPreferenceKey", Context.MODE_PRIVATE);
                        boolean isFahrenheit = sharedPref.getBoolean("UnitPreferenceKey", false);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("UnitPreferenceKey", !isFahrenheit);
                        editor.commit();
                        mDetailAdapter.notifyDataSetChanged();
                    } else {
                        DeviceOverheatActivity.go(mContext, mDevice);
                    }
                    break;
                case PowerMeterLevel:
                    // The clamp settings screen opens only once PowerMeterSettings has a cached
                    // value.
                    if (mDevice.getAction("PowerMeterSettings").getCached() != null) {
                        CTClampActivity.go(mContext, mDevice);
                    }
                    break;
                case SmartLockUserCodeList:
                    AccessManagementActivity.go(DeviceDetailActivity.this, mDevice);
                    break;
                case IPCamMotionDetectionToggle:
                    // The progress dialog is dismissed in the final done callback; failures at
                    // either step go to DefaultFail.
                    showProgressDialog();
                    ((MDBaseIpcam) mDevice)
                            .getMotionDetection(false)
                            .done(new Promise.Done<MDMotionDetection>() {
                                @Override
                                public void onDone(MDMotionDetection result) {
                                    ((MDBaseIpcam) mDevice).getSnapshot(false).done(new Promise.Done<String>() {
                                        @Override
                                        public void onDone(String result) {
                                            dismissProgressDialog();
                                            CamMotionDetectionActivity.go(mContext, mDevice);
                                        }
                                    }).fail(new DefaultFail(TAG + " getSnapshot", true));
                                }
                            })
                            .fail(new DefaultFail(TAG + " getMotionDetection", true));
                    break;
                case IPCamSoundDetectionToggle:
                    showProgressDialog();
                    ((MDBaseIpcam) mDevice)
                            .getSoundDetection(false)
                            .done(new Promise.Done<MDSoundDetection>() {
                                @Override
                                public void onDone(MDSoundDetection result) {
                                    dismissProgressDialog();
                                    CamSoundDetectionActivity.go(mContext, mDevice);
                                }
                            })
                            .fail(new DefaultFail(TAG + " getSoundDetection", true));
                    break;
                case IPCamCeilingMount:
                    showProgressDialog();
                    ((MDBaseIpcam) mDevice)
                            .getIsCeilingMount(false)
                            .done(new Promise.Done<Boolean>() {
                                @Override
                                public void onDone(Boolean result) {
                                    ((MDBaseIpcam) mDevice).getSnapshot(false)
                                            .done(new Promise.Done<String>() {
                                                @Override
                                                public void onDone(String result) {
                                                    dismissProgressDialog();
                                                    CamCeilingMountActivity.go(mContext, mDevice);
                                                }
                                            })
                                            .fail(new DefaultFail(TAG + " getSnapshot", true));
                                }
                            })
                            .fail(new DefaultFail(TAG + " getIsCeilingMount", true));
                    break;
                case SoundDetectionTest:
                    SoundTestActivity.go(mContext);
                    break;
                case SirenAlarmSelectedSound:
                    MDAction action2 = mDevice.getAction("SirenAlarmSoundList");
                    // The sound list must already be cached; if it is not, nothing opens.
                    Object options = action2.getCached();
                    LogUtil.e(TAG + options);
                    if (options != null) {
                        // The current selection is passed so the picker can start on it; the
                        // choice comes back through REQUEST_CHOOSE_SOUND.
                        int selected = MDActionHelper.getCachedInt(mDevice.getAction(actionType.name()));
                        Intent intent = new Intent(mContext, SelectSoundActivity.class);
                        intent.putExtra("sound_options", options.toString());
                        intent.putExtra("sound_selected", selected);
                        startActivityForResult(intent, REQUEST_CHOOSE_SOUND);
                    }
                    break;
            }

            // Returning false lets ExpandableListView still expand or collapse the clicked group
            // after the dispatch above.
            return false;
        }
    };

    /**
     * Commits the title text when the user taps outside the focused edit text.
     *
     * @param ev
     * @return
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View view = getCurrentFocus();
        if (view != null) {
            final Boolean isEditTextNeedsToHidden = view instanceof EditText;
            final Boolean isActionUpEvent = (ev.getAction() == MotionEvent.ACTION_UP);
            // Only a finger lift counts, and only outside both the focused EditText and the
            // toolbar, so tapping toolbar buttons does not commit the title.
            if (isActionUpEvent && isEditTextNeedsToHidden && !pointInsideView(ev, view)
                    && !(getToolbar() != null && pointInsideView(ev, getToolbar()))) {
                mThemeFragment.onTitleTextChanged();
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Check if a point (given x,y coordinate of motion event) is located
     * in the rectangle region of a specified view
     *
     * @param ev   Motion event
     * @param view View of the user touched
     * @return True if the point is located inside the view rectangle region
     * False otherwise
     */
    private boolean pointInsideView(MotionEvent ev, View view) {
        boolean pointIsInsideViewBounds;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Converts screen coordinates to the parent's frame. For example, a view with left 10,
        // right 110, on screen at x 30, touched at raw x 50, gives 50 + 10 - 30 = 30, which lies
        // inside 10..110.
        float x = ev.getRawX() + view.getLeft() - location[0];
        float y = ev.getRawY() + view.getTop() - location[1];
        pointIsInsideViewBounds = !((x < view.getLeft()) || (x > view.getRight()) || (y < view.getTop()) || (y > view.getBottom()));

        return pointIsInsideViewBounds;
    }

    /**
     * Index of the last expanded group, -1 before any expansion.
     */
    private int previousGroup = -1;
    private ExpandableListView.OnGroupExpandListener mGroupExpandListener = new ExpandableListView.OnGroupExpandListener() {
        @Override
        public void onGroupExpand(int i) {
            // Keeps at most one group open: expanding group 3 after group 1 collapses group 1.
            if (i != previousGroup) {
                mDeviceDetailListView.collapseGroup(previousGroup);
            }
            previousGroup = i;
        }
    };

    private void setActionBar() {
        setToolbarBackEnabled(true);
        setToolbarTitle(mDevice.getDisplayName());
    }

    @Override
    public boolean onNameChanged(String name) {
        mDevice.setNickName(name);
        return true;
    }

    @Override
    public void onNameFocusChanged(Boolean hasFocus) {
        // The list ignores taps while the name field has focus.
        mDeviceDetailListView.setEnabled(!hasFocus);
    }

    @Override
    public void onIconPicked(int no) {
        // no is used as an index into DeviceIcon.values(), so it must be a valid ordinal;
        // otherwise an ArrayIndexOutOfBoundsException is thrown.
        mDeviceIcon = DeviceImageConfig.DeviceIcon.values()[no];
        mBGColor = DeviceImageConfig.getBGColor(mDeviceIcon);
        DeviceIconUtil.setThemeIconAndBGView(mContext, mThemeFragment, mDeviceIcon, mBGColor);
        // The header is updated locally first, then the choice is pushed to the cloud.
        DeviceIconUtil.updateIconToCloud(mContext, mDevice, mDeviceIcon, mBGColor, mThemeFragment);
    }

    @Override
    public void onPhotoChanged(Bitmap photo, String bgColor) {
        // If saving the photo fails, the theme is rebuilt from the device so the header matches
        // the stored icon.
        mDevice.getDecor().setIcon(photo, bgColor).fail(new Promise.FailOnMainThread() {
            @Override
            public void onFail(Exception e) {
                DeviceIconUtil.initialTheme(mContext, mDevice, mThemeFragment);
            }
        });
    }

    @Override
    public void onIconReset() {
        // Falls back to the default icon for the device's type, then applies and uploads it like a
        // picked icon.
        mDeviceIcon = DeviceImageConfig.getDefaultIcon(mDevice.getType());
        mBGColor = DeviceImageConfig.getBGColor(mDeviceIcon);
        DeviceIconUtil.setThemeIconAndBGView(mContext, mThemeFragment, mDeviceIcon, mBGColor);
        DeviceIconUtil.updateIconToCloud(mContext, mDevice, mDeviceIcon, mBGColor, mThemeFragment);
    }
}
