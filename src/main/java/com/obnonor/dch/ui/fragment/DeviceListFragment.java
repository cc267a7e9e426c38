/*
 * Shows the user's devices as an expandable, swipeable list backed by DeviceAdapter. Each group
 * row is a device and each child row is a virtual device under it. The fragment listens on
 * EventBus between onStart and onStop and rebuilds the list on device-list events, but only after
 * the constructed event has set mIsDeviceListConstructed. A tap on a device branches on its
 * firmware state and online status: it may open the device, offer a firmware dialog, migrate a
 * legacy device found on the local network, or offer recovery setup. Swipe menus lead to removal
 * dialogs, a long press opens reordering, and an empty list shows an add-device footer.
 */
package com.obnonor.dch.ui.fragment;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.allen.expandablelistview.SwipeMenuExpandableCreator;
import com.allen.expandablelistview.SwipeMenuExpandableListView;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.cloud.MDCloud;
import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDDeviceInfo;
import com.obnonor.dch.device.MDNode;
import com.obnonor.dch.device.MDVirtualDevice;
import com.obnonor.dch.device.config.ConfigAllTypeList;
import com.obnonor.dch.device.config.ConfigDefaultManual;
import com.obnonor.dch.device.config.ZwaveResetInfo;
import com.obnonor.dch.device.ipcam.MDBaseIpcam;
import com.obnonor.dch.device.ipcam.MDHNotSupportedCamera;
import com.obnonor.dch.device.migrate.MDLegacyDevice;
import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.dch.ui.activity.BaseActivity;
import com.obnonor.dch.ui.activity.BaseToolbarActivity;
import com.obnonor.dch.ui.activity.MainActivity;
import com.obnonor.dch.ui.activity.ResequenceDeviceActivity;
import com.obnonor.dch.ui.adapter.DeviceAdapter;
import com.obnonor.dch.ui.config.activity.DefaultManualActivity;
import com.obnonor.dch.ui.config.activity.PagerDialogActivity;
import com.obnonor.dch.ui.config.activity.SetupDeviceMainActivity;
import com.obnonor.dch.ui.utils.ConfirmDialogUtil;
import com.obnonor.lib.utils.DialogUtil;
import com.obnonor.lib.utils.LogUtil;
import com.yalantis.pulltorefresh.library.PullToRefreshView;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.belderio.utils.ImageUtils;
import org.cylatro.utils.NetWorkUtils;
import org.lanlato.utils.Promise;

public class DeviceListFragment extends Fragment {
    private final static String TAG = "DeviceListFragment";
    /**
     * Seconds, not milliseconds; it is multiplied by DateUtils.SECOND_IN_MILLIS, so 20 gives a
     * 20000 ms wait for discovery to find the legacy node.
     */
    public static final int TIMEOUT_FOR_BONJOUR_MIGRATION = 20;
    /**
     * Set only by the EventDeviceListConstructed handler. Until then onResume and the added,
     * removed and changed handlers skip refreshListView.
     */
    private boolean mIsDeviceListConstructed = false;
    private DeviceAdapter mDeviceAdapter;
    private SwipeMenuExpandableListView mDeviceListView;
    private View addDeviceView;
    private PullToRefreshView mRefreshView;
    private ConfigAllTypeList mUiDeviceList;
    /**
     * Bound to the main looper so the delayed migration check runs on the UI thread, where it
     * dismisses and shows dialogs. onDestroyView clears its queue.
     */
    private final Handler mMigrationHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a migration check is pending and its progress dialog is showing, which
     * tells onDestroyView that it must dismiss that dialog itself.
     */
    private Runnable mMigrationCheck;

    /**
     * Assumes the host is MainActivity; any other host makes this cast throw.
     */
    private View.OnClickListener mLeftMenuOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity) getActivity()).openLeftSide();
        }
    };

    private View.OnClickListener mRightMenuOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity) getActivity()).scrollToNextPage();
        }
    };

    private View.OnClickListener mFooterOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Device setup is started only over Wi-Fi; without it the user just gets an alert.
            if (NetWorkUtils.isWifiConnect(getActivity())) {
                SetupDeviceMainActivity.go(getActivity());
            } else {
                DialogUtil.alert(getActivity(), R.string.no_wifi_connect_msg, R.string.ok);
            }
        }
    };

    /**
     * Returns true for every group click, so a tap never toggles a group open or closed; groups
     * are expanded only through expandList.
     */
    private ExpandableListView.OnGroupClickListener mOnGroupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            final MDDevice device = mDeviceAdapter.getGroup(groupPosition);
            LogUtil.i(TAG, "device name:" + device.getDisplayName());
            LogUtil.i(TAG, "Device status: " + device.status().name());
            LogUtil.i(TAG, "Firmware state:" + device.getFirmware().state);
            LogUtil.i(TAG, "Firmware status: " + device.getFirmware().status);

            // Only the IDLE and DOWNLOADING_FAIL firmware states react to a tap; the default
            // branch ignores it.
            switch (device.getFirmware().state) {
                case IDLE:
                    if (device.isOnline()) {
                        // A required upgrade blocks opening the device, except for
                        // MDHNotSupportedCamera, which falls through and opens normally.
                        if (device.getFirmware().status == MDBaseDevice.Firmware.Status.REQUIRED && !(device instanceof MDHNotSupportedCamera)) {
                            ConfirmDialogUtil.showFwUpgradeDialog(getActivity(), device);
                            break;
                        }
                        // goDevice exists on BaseActivity only; with another host type the error
                        // is logged and nothing opens.
                        try {
                            ((BaseActivity) getActivity()).goDevice(device);
                        } catch (ClassCastException e) {
                            LogUtil.e(TAG, "Activity should extend BaseActivity for goDevice()");
                        }
                        break;
                    }
                    // An offline device flagged for migration is migrated at once if discovery
                    // already knows a node with its MAC. Otherwise discovery starts and the check
                    // is repeated after the timeout.
                    if (device.getFirmware().status == MDBaseDevice.Firmware.Status.MIGRATION) {
                        MDNode node = MDManager.getInstance().getDiscovery().getNode(device.getMACAddress());
                        // Both checks are needed because startMigrate casts the device to
                        // MDLegacyDevice.
                        if (node != null && device instanceof MDLegacyDevice) {
                            startMigrate(device, node);
                            break;
                        } else {
                            final MainActivity parentActivity = (MainActivity) getActivity();
                            parentActivity.startDiscovery();
                            parentActivity.showProgressDialog();
                            // The progress dialog stays up for the whole 20 s wait before the
                            // runnable looks the node up again. Because this branch breaks, a
                            // missing node never reaches the recovery dialog below.
                            mMigrationHandler.postDelayed(mMigrationCheck = new Runnable() {
                                @Override
                                public void run() {
                                    // Cleared before anything else, so onDestroyView no longer
                                    // treats the check as pending or dismisses the dialog a second
                                    // time.
                                    mMigrationCheck = null;
                                    parentActivity.dismissProgressDialog();

                                    MDNode node = MDManager.getInstance().getDiscovery().getNode(device.getMACAddress());
                                    if (node != null && device instanceof MDLegacyDevice) {
                                        startMigrate(device, node);
                                    } else {
                                        DialogUtil.alert(getActivity(), R.string.alert_migrate_device_not_local, R.string.ok);
                                    }
                                }
                            }, TIMEOUT_FOR_BONJOUR_MIGRATION * DateUtils.SECOND_IN_MILLIS);
                            break;
                        }
                    }
                    // Reached by offline devices whose firmware status is not MIGRATION. Recovery
                    // runs through setup, so without Wi-Fi the tap does nothing.
                    if (!NetWorkUtils.isWifiConnect(getActivity())) {
                        break;
                    }
                    // IP cameras (MDBaseIpcam) never get the recovery dialog.
                    if (!(device instanceof MDBaseIpcam)) {
                        showRecoveryDeviceDialog(device);
                    }
                    break;
                // An online device whose firmware download failed gets the download-fail dialog.
                // An offline one takes the same Wi-Fi and recovery path as IDLE.
                case DOWNLOADING_FAIL:
                    if (device.isOnline()) {
                        ConfirmDialogUtil.showFwDownloadFailDialog(getActivity(), device);
                        break;
                    }
                    if (!NetWorkUtils.isWifiConnect(getActivity())) {
                        break;
                    }
                    if (!(device instanceof MDBaseIpcam)) {
                        showRecoveryDeviceDialog(device);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }

        /**
         * Authenticates the local node with the legacy device's password and
         * initialises it so that it can be migrated.
         *
         * @param device
         * @param node
         */
        private void startMigrate(MDDevice device, MDNode node) {
            ((BaseToolbarActivity) getActivity()).showProgressDialog();
            MDLegacyDevice legacy = (MDLegacyDevice) device;// it's safe to cast device to MDLegacyDevice
            // The user name is the fixed "Admin" and the legacy device's stored password serves as
            // the PIN. The outcome arrives later as an EventStatusChanged for the node's MAC.
            initDevice(node, "Admin", legacy.getPassword());
        }
    };

    /**
     * An online child opens its virtual device; a null or offline child shows the offline alert.
     * Returning false leaves the click to the list's own handling.
     */
    private ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            MDVirtualDevice virtualDevice = mDeviceAdapter.getChild(groupPosition, childPosition);
            if (virtualDevice != null && virtualDevice.isOnline()) {
                try {
                    ((BaseActivity) getActivity()).goDevice(virtualDevice);
                } catch (ClassCastException e) {
                    LogUtil.e(TAG, "Activity should extend BaseActivity for goDevice()");
                }
            } else {
                DialogUtil.alert(getActivity(), R.string.alert_zwave_offline_message, R.string.ok);
            }

            return false;
        }
    };

    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // The reorder screen gets a copy of the device list. The new order comes back through
            // the listener and goes to sortDevices, and any failure is handled by the host's
            // DefaultFail.
            ResequenceDeviceActivity.go(getActivity(), MDManager.getInstance().getDeviceListCopy(), new ResequenceDeviceActivity.ResequencedDeviceListener() {
                        @Override
                        public void onResequenced(List<?> list) {
                            MDManager.getInstance().sortDevices((List<MDDevice>) list)
                                    .fail(((BaseActivity) getActivity()).new DefaultFail("DeviceListFragment sortDevices", true));
                        }
                    },
                    true, getString(R.string.resequence_activity_title));
            // Consuming the long press keeps a normal click from following it.
            return true;
        }
    };
    /**
     * Group and child rows each get a single 72 dp delete item, so onMenuItemClick never needs to
     * check the item index.
     */
    private SwipeMenuExpandableCreator mSwipeMenuCreator = new SwipeMenuExpandableCreator() {

        @Override
        public void createGroup(SwipeMenu menu) {
            SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
            deleteItem.setWidth(ImageUtils.dp2px(getActivity(), 72));
            deleteItem.setBackground(R.drawable.btn_delete_trashcan);
            menu.addMenuItem(deleteItem);

        }

        @Override
        public void createChild(SwipeMenu menu) {
            SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
            deleteItem.setWidth(ImageUtils.dp2px(getActivity(), 72));
            deleteItem.setBackground(R.drawable.btn_delete_trashcan);
            menu.addMenuItem(deleteItem);
        }

    };

    private SwipeMenuExpandableListView.OnMenuItemClickListenerForExpandable mOnMenuItemClickListener = new SwipeMenuExpandableListView.OnMenuItemClickListenerForExpandable() {
        @Override
        public boolean onMenuItemClick(int groupPosition, int childPosition, SwipeMenu menu, int index) {
            LogUtil.e(TAG, "delete groupPosition" + groupPosition + ", childPosition" + childPosition);
            // A negative childPosition marks a swipe on a group row, meaning a device; any other
            // value names a virtual device under that group.
            if (childPosition < 0) {
                showRemoveDeviceDialog(mDeviceAdapter.getGroup(groupPosition));
            } else {
                showRemoveVirtualDeviceDialog(mDeviceAdapter.getChild(groupPosition, childPosition));
            }
            return false;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // The guard avoids registering twice. registerSticky also delivers the last sticky events
        // already posted, so a list-constructed event sent before this fragment started still
        // reaches it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Events posted while the fragment is stopped are not received here; onResume re-syncs the
        // list once it has been constructed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogUtil.d(TAG, "on CREATE VIEW");
        View layout = inflater.inflate(R.layout.devicelist_view, container, false);

        ImageView leftSideMenu = (ImageView) layout.findViewById(R.id.img_actionbar_left);
        ImageView rightSideMenu = (ImageView) layout.findViewById(R.id.img_actionbar_right);

        leftSideMenu.setOnClickListener(mLeftMenuOnClickListener);
        rightSideMenu.setOnClickListener(mRightMenuOnClickListener);

        mRefreshView = (PullToRefreshView) layout.findViewById(R.id.refresh_view);
        mRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Any open swipe menu is closed before the lists reload. The spinner is stopped
                // only in the EventDeviceListConstructed handler.
                if (mDeviceListView.getTouchView() != null) {
                    mDeviceListView.getTouchView().smoothCloseMenu();
                }
                MDManager.getInstance().refreshAllLists();
            }
        });
        // The adapter is built only once, so it survives view recreation while the fragment
        // instance lives. onDestroy unregisters it from EventBus.
        if (null == mDeviceAdapter) {
            mDeviceAdapter = new DeviceAdapter(getActivity());
        }
        mDeviceListView = (SwipeMenuExpandableListView) layout.findViewById(R.id.list);
        mDeviceListView.setAdapter(mDeviceAdapter);
        mDeviceListView.setOnGroupClickListener(mOnGroupClickListener);
        mDeviceListView.setOnChildClickListener(mOnChildClickListener);
        mDeviceListView.setOnItemLongClickListener(mOnItemLongClickListener);
        mDeviceListView.setMenuCreator(mSwipeMenuCreator);
        mDeviceListView.setOnMenuItemClickListener(mOnMenuItemClickListener);

        // showRecoveryDeviceDialog looks up setup configurations in this list by model plus
        // hardware version.
        mUiDeviceList = new ConfigAllTypeList(this.getActivity());
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.d(TAG, "Device list fragment RESUME");
        // The first resume usually comes before the constructed event. Later resumes refresh the
        // list and re-expand its groups.
        if (mIsDeviceListConstructed) {
            refreshListView();
            expandList(mDeviceListView);
        }
    }

    @Override
    public void onDestroyView() {
        // The null token removes every pending callback, which cancels the migration check. Since
        // that runnable will not run, its progress dialog is dismissed here.
        mMigrationHandler.removeCallbacksAndMessages(null);
        if (mMigrationCheck != null) {
            mMigrationCheck = null;
            ((MainActivity) getActivity()).dismissProgressDialog();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mDeviceAdapter != null) {
            EventBus.getDefault().unregister(mDeviceAdapter);
        }
        super.onDestroy();
    }

    /*************************************************************************************************
     * 
     * showDialog
     * 
     */
    private void showRecoveryDeviceDialog(final MDDevice device) {
        // The message template receives the device's MAC through String.format.
        DialogUtil.show(getActivity(), String.format(getString(R.string.alert_device_recovery_message), device.getMACAddress()),
                getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The lookup key is the model followed directly by the hardware version.
                        // For example, model "X" and version "A1" give "XA1".
                        String deviceNameVersion = device.getModel() + device.getHWVersion();
                        ConfigDefaultManual uiDevice = mUiDeviceList.getDeviceByName(deviceNameVersion);
                        // Recovery mode and the device MAC are set on the shared configuration
                        // before DefaultManualActivity opens with it.
                        uiDevice.setDeviceRecoveryMode(true);
                        uiDevice.setDeviceMac(device.getMACAddress(), false);
                        DefaultManualActivity.go(getActivity(), uiDevice);
                    }
                }, getString(R.string.no), null);
    }

    private void showRemoveDeviceDialog(final MDDevice device) {
        DialogUtil.show(getActivity(), R.string.alert_remove_device, R.string.alert_remove_device_message, R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The device leaves the local list only after the cloud reports success. A failure
                // goes to the host's DefaultFail, and the list stays as it was.
                final MDCloud cloud = MDManager.getInstance().getCloud();
                cloud.removeDevice(device).done(new Promise.Done<Boolean>() {
                    @Override
                    public void onDone(Boolean result) {
                        MDManager.getInstance().removeDevice(device);
                    }
                }).fail(((BaseActivity) getActivity()).new DefaultFail("DeviceListFragment MDCloud.removeDevice", true));
            }
        }, R.string.no, null);
    }

    private void showRemoveVirtualDeviceDialog(final MDVirtualDevice virtualDevice) {
        DialogUtil.show(getActivity(), R.string.alert_remove_device, R.string.alert_zwave_remove_message,
                R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reset instructions for the model are shown while the unpair request is
                        // sent at once below. The empty onFinish means closing the pages does
                        // nothing more.
                        PagerDialogActivity.show(getActivity(),
                                getString(R.string.setup_dialog_reset_device),
                                true,
                                ZwaveResetInfo.getInfoByName(getActivity(), virtualDevice.getModel()),
                                new PagerDialogActivity.OnFinishPageDialogListener() {

                                    @Override
                                    public void onFinish() {

                                    }
                                });
                        MDDeviceInfo deviceInfo = virtualDevice.getInfo();
                        // Starts the ZWaveUnpair action. Its result comes back as an
                        // EventActionResult, and onEvent removes the virtual device only if that
                        // result is OK.
                        deviceInfo.getAction("ZWaveUnpair").set(null, null);
                    }
                }, R.string.no,
                null);
    }

    /**
     * Other action results are ignored. On an OK unpair, the virtual device is removed by id from
     * its parent device and the rows are redrawn; any other status shows the try-again alert.
     */
    public void onEvent(final MDAction.EventActionResult event) {
        if (event.action instanceof MDDeviceInfo.ZWaveUnpairAction) {
            if (event.result.status() == MDHnap.Result.Status.OK) {
                MDVirtualDevice vd = ((MDDeviceInfo.ZWaveUnpairAction) event.action).getVirtualDevice();
                vd.getDevice().removeDevice(vd.getId());
                mDeviceAdapter.notifyDataSetChanged();
            } else {
                ((BaseToolbarActivity) getActivity()).showTryAgainAlert();
            }
        }
    }

    /*************************************************************************************************
     * 
     * DeviceList
     * 
     */
    
    public void onEventMainThread (MDManager.EventDeviceListConstructed event) {
        LogUtil.d(TAG, "Device list constructed: " + event.toString());
        // Ends the pull-to-refresh spinner started in onRefresh.
        mRefreshView.setRefreshing(false);
        refreshListView();
        // Set after the first refresh, so later added, removed and changed events and resumes also
        // refresh the list.
        mIsDeviceListConstructed = true;
    }
    
    public void onEventMainThread (MDManager.EventDeviceListReady event) {
        LogUtil.d(TAG, "Device list ready: " + event.toString());
        // Only expands groups; it does not reload the adapter.
        expandList(mDeviceListView);
    }
    
    public void onEventMainThread (MDManager.EventDeviceAdded evt) {
        LogUtil.d(TAG, "Device added: " + evt.device.getDisplayName());
        if (mIsDeviceListConstructed) {
            refreshListView();
        }
    }
    
    public void onEventMainThread (MDManager.EventDeviceRemoved evt) {
        LogUtil.d(TAG, "Device removed: " + evt.device.getDisplayName());
        if (mIsDeviceListConstructed) {
            refreshListView();
        }
    }
    
    public void onEventMainThread (MDManager.EventDeviceListChanged evt) {
        LogUtil.d(TAG, "Device list changed: " + evt.toString());
        if (mIsDeviceListConstructed) {
            refreshListView();
        }
    }

    private void refreshListView() {
        mDeviceAdapter.refreshFullList();
        updateFooterView();
    }

    private void expandList(ExpandableListView listView) {
        for (int deviceIndex = 0; deviceIndex < mDeviceAdapter.getGroupCount(); deviceIndex++) {
            // Groups with no virtual devices stay collapsed, since there is nothing to show under
            // them.
            if (mDeviceAdapter.getChildrenCount(deviceIndex) > 0) {
                LogUtil.d(TAG, "Expand device group at position " + deviceIndex);
                listView.expandGroup(deviceIndex);
            }
        }
    }

    /**
     * Shows the "Add Device" footer while no device has been added and
     * removes it again once the list has devices.
     */
    private void updateFooterView() {
        LogUtil.d(TAG, "" + mDeviceAdapter.getGroupCount());
        // The footer-count checks keep repeated refreshes from adding a second footer, and the
        // footer is removed only when one exists.
        if (mDeviceAdapter.getGroupCount() == 0 && mDeviceListView.getFooterViewsCount() == 0) {
            addDeviceView = LayoutInflater.from(getActivity()).inflate(R.layout.row_footer, null, false);
            TextView titleTextView = (TextView) addDeviceView.findViewById(R.id.title);
            titleTextView.setText(R.string.add_new_device);
            titleTextView.setTextAppearance(getActivity(), R.style.DeviceListTitle);
            mDeviceListView.addFooterView(addDeviceView);
            addDeviceView.setOnClickListener(mFooterOnClickListener);
            // On Android versions before 4.4, ListView shows a footer added after setAdapter only
            // when the adapter is set again.
            if (Build.VERSION.SDK_INT < 19) {
                mDeviceListView.setAdapter(mDeviceAdapter);
            }
        } else if (mDeviceAdapter.getGroupCount() > 0 && mDeviceListView.getFooterViewsCount() > 0) {
            mDeviceListView.removeFooterView(addDeviceView);
        }
    }

    /**
     * Empty means no migration is in progress. Every status event's MAC is compared against it.
     */
    private String mMigrateDeviceMac = "";

    private void initDevice(MDNode node, String admin, String pinCode) {
        // The MAC is recorded before init, so the status events for this node reach the migration
        // branch of the status handler.
        mMigrateDeviceMac = node.getMACAddress();
        node.setAuth(admin, pinCode);
        // MDDevice.init builds the device from the node, and init() then starts it; progress is
        // reported through EventStatusChanged.
        MDDevice localDevice = MDDevice.init(node);
        localDevice.init();
    }

    public void onEventMainThread (MDDevice.EventStatusChanged event) {
        LogUtil.e(TAG, "Device: " + event.device.getDisplayName() + " Status: " + event.status);
        MDDevice device = event.device;
        // For the migrating device, READY starts migrateDevice and ERROR dismisses the progress
        // dialog and shows an alert. Both clear the MAC so later events are handled normally, and
        // any other status keeps waiting.
        if (device.getMACAddress().equals(mMigrateDeviceMac)) {
            if (event.status == MDDevice.Status.READY) {
                ((BaseActivity) getActivity()).migrateDevice((MDLegacyDevice) device);
                mMigrateDeviceMac = "";
            } else if (event.status == MDDevice.Status.ERROR) {
                ((BaseToolbarActivity) getActivity()).dismissProgressDialog();
                ((BaseToolbarActivity) getActivity()).showTryAgainAlert();
                mMigrateDeviceMac = "";
            }
        } else {
            // Status events for every other device redraw the rows and may query the plug's power
            // state.
            mDeviceAdapter.notifyDataSetChanged();
            getValuesForPlugPower(event);
        }
    }

    private void getValuesForPlugPower(MDDevice.EventStatusChanged event) {
        if (event.status == MDDevice.Status.READY) {
            // Only devices that expose a SocketToggle action are queried, and only once they reach
            // READY; get(null) asks for the current value.
            MDAction action = event.device.getAction("SocketToggle");
            if (action != null) {
                LogUtil.d(TAG, "get value for plug: " + event.device.getDisplayName());
                action.get(null);
            }
        }
    }
}
