/*
 * Shows one device group for viewing or for creation: a theme fragment holds the name, the icon or
 * photo and the background color, above a swipeable expandable list of the group's devices that
 * ends in an add-devices footer. A missing or negative group id in the launch intent starts a new,
 * unsaved group, which is only added through the manager when the user backs out with an accepted
 * title. Otherwise the group comes from the manager, and pull-to-refresh reloads all lists.
 * Membership changes from the select screen, a swipe delete or a long-press resequence go through
 * the group's promise-returning setters, then refresh the adapter. Event bus events rebuild the UI
 * after list reloads and drive the migration of legacy devices found on the local network.
 */
package com.obnonor.dch.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.allen.expandablelistview.SwipeMenuExpandableCreator;
import com.allen.expandablelistview.SwipeMenuExpandableListView;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDNode;
import com.obnonor.dch.device.ipcam.MDHNotSupportedCamera;
import com.obnonor.dch.device.migrate.MDLegacyDevice;
import com.obnonor.dch.group.MDGroup;
import com.obnonor.dch.ui.adapter.GroupDeviceAdapter;
import com.obnonor.dch.ui.config.BGImageConfig;
import com.obnonor.dch.ui.config.GroupImageConfig;
import com.obnonor.dch.ui.fragment.DetailThemeFragment;
import com.obnonor.dch.ui.utils.ConfirmDialogUtil;
import com.obnonor.dch.utils.MDDeviceListUtil;
import com.obnonor.lib.utils.DialogUtil;
import com.obnonor.lib.utils.LogUtil;
import com.yalantis.pulltorefresh.library.PullToRefreshView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.belderio.utils.ImageUtils;
import org.cylatro.utils.ChangeSubStringUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.lanlato.utils.Promise;

public class GroupDetailActivity extends BaseActivity implements DetailThemeFragment.OnThemeChangedListener {
    public static final String TAG = "GroupDetailActivity";
    public static final String EXTRA_GROUP_ID = "ExtraGroupId";
    /**
     * Request code that routes the result of SelectDeviceActivity back to onActivityResult.
     */
    private static final int REQUEST_SELECT_DEVICE = 17;

    private Context mContext;
    private PullToRefreshView mRefreshView;
    private SwipeMenuExpandableListView mGroupDeviceListView;
    private DetailThemeFragment mThemeFragment;

    private int mGroupId;
    private MDGroup mGroup;
    private GroupDeviceAdapter mDeviceAdapter;
    private GroupImageConfig.GroupIcon mGroupIcon;
    private BGImageConfig.BGColor mBGColor;

    private View mSetImgHintLayout;
    private View mAddDeviceView;
    private DetailThemeFragment.Mode themeMode;

    /**
     * Handles taps on a device row, which is a list group; it always returns false, so the list
     * still runs its default expand and collapse handling.
     */
    private ExpandableListView.OnGroupClickListener onDeviceClickListener = new ExpandableListView.OnGroupClickListener() {

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            MDBaseDevice baseDevice = (MDBaseDevice) parent.getItemAtPosition(groupPosition);
            switch (baseDevice.getFirmware().state) {
                case IDLE:
                    if (baseDevice.isOnline()) {
                        // An online device whose firmware upgrade is required gets the upgrade
                        // dialog instead of opening. Unsupported cameras skip the dialog and fall
                        // through to goDevice.
                        if (baseDevice.getFirmware().status == MDBaseDevice.Firmware.Status.REQUIRED) {
                            if (!(baseDevice instanceof MDHNotSupportedCamera)) {
                                ConfirmDialogUtil.showFwUpgradeDialog(mContext, baseDevice);
                                break;
                            }
                        }
                        goDevice(baseDevice);
                    } else {
                        // An offline device marked for migration is only migrated if discovery
                        // currently sees its MAC and it is a legacy device; the flow then
                        // continues in onEventMainThread(EventStatusChanged).
                        if (baseDevice.getFirmware().status == MDBaseDevice.Firmware.Status.MIGRATION) {
                            MDNode node = MDManager.getInstance().getDiscovery().getNode(baseDevice.getMACAddress());
                            if (node != null && baseDevice instanceof MDLegacyDevice) {
                                showProgressDialog();
                                MDLegacyDevice legacy = (MDLegacyDevice) baseDevice;
                                // Authenticates the node with the fixed user name "Admin" and the
                                // password stored on the legacy device.
                                initDevice(node, "Admin", legacy.getPassword());
                            } else {
                                DialogUtil.alert(mContext, R.string.alert_migrate_device_not_local, R.string.ok);
                            }
                        }
                    }
                    break;
                // After a failed firmware download, the retry dialog is offered only while the
                // device is online.
                case DOWNLOADING_FAIL:
                    if (baseDevice.isOnline()) {
                        ConfirmDialogUtil.showFwDownloadFailDialog(mContext, baseDevice);
                    }
                    break;
                default:
                    break;
            }

            return false;
        }
    };

    private View.OnClickListener mAddDeviceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds one boolean per selectable device, in the order getSelectableDevices returns,
            // marking those already in the group. For example, selectable [A, B, C] with group {B}
            // gives [false, true, false]. onActivityResult reads the returned array against the
            // same list by index.
            JSONArray array = new JSONArray();
            for (MDBaseDevice baseDevice : MDDeviceListUtil.getSelectableDevices()) {
                if (mGroup.getDeviceList().contains(baseDevice)) {
                    array.put(true);
                } else {
                    array.put(false);
                }
            }

            Intent addDevice = new Intent(mContext, SelectDeviceActivity.class);
            addDevice.putExtra("ExtraGroupDevices", array.toString());
            startActivityForResult(addDevice, REQUEST_SELECT_DEVICE);
        }
    };

    /**
     * Only device rows get a swipe menu, and it holds a single delete item, so menu index 0 in the
     * click listener always means delete.
     */
    private SwipeMenuExpandableCreator mCreator = new SwipeMenuExpandableCreator() {

        @Override
        public void createGroup(SwipeMenu menu) {
            // create "delete" item
            SwipeMenuItem deleteItem = new SwipeMenuItem(mContext);
            // set item width
            deleteItem.setWidth(ImageUtils.dp2px(mContext, 72));
            // set item background
            deleteItem.setBackground(R.drawable.btn_delete_trashcan);
            // add to menu
            menu.addMenuItem(deleteItem);
        }

        @Override
        public void createChild(SwipeMenu menu) {
            // not used because not set menu open to child type;
        }
    };

    private SwipeMenuExpandableListView.OnMenuItemClickListenerForExpandable mSwipeMenuItemClickListener = new SwipeMenuExpandableListView.OnMenuItemClickListenerForExpandable() {
        @Override
        public boolean onMenuItemClick(int groupPosition, int childPosition, SwipeMenu menu, int index) {
            switch (index) {
                case 0:
                    // delete
                    LogUtil.e(TAG, "delete " + groupPosition);
                    // Removes the device at the swiped row from the group. The adapter is
                    // refreshed only after the promise resolves; a failure goes to DefaultFail.
                    mGroup.removeDevice(mDeviceAdapter.getGroup(groupPosition)).done(new Promise.Done<Boolean>() {
                        @Override
                        public void onDone(Boolean result) {
                            mDeviceAdapter.refresh();
                        }
                    }).fail(new DefaultFail("GroupDetailActivity mGroup.removeDevice", true));
                    break;
            }
            // false : close the menu; true : not close the menu
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_group_detail);

        mRefreshView = (PullToRefreshView) findViewById(R.id.refresh_view);

        // A missing extra yields -1, which selects add mode: a new empty group, the image hint
        // left visible and pull-to-refresh disabled.
        mGroupId = getIntent().getIntExtra(EXTRA_GROUP_ID, -1);
        if (mGroupId < 0) {
            mGroup = new MDGroup();
            themeMode = DetailThemeFragment.Mode.GROUP_ADD;
            mRefreshView.setEnabled(false);
        } else {
            // In detail mode a refresh reloads every list, and the outcome arrives as
            // EventGroupListConstructed, which also stops the spinner.
            mGroup = MDManager.getInstance().getGroup(mGroupId);
            themeMode = DetailThemeFragment.Mode.GROUP_DETAIL;
            mRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    MDManager.getInstance().refreshAllLists();
                }
            });
        }

        mThemeFragment = (DetailThemeFragment) getFragmentManager().findFragmentById(R.id.detail_theme);
        mThemeFragment.setMode(themeMode);
        mThemeFragment.setListener(this);

        mSetImgHintLayout = (View) findViewById(R.id.hint_layout_1);
        TextView imgHintTextView = (TextView) mSetImgHintLayout.findViewById(R.id.hint_text);
        SpannableString imgHintString = getSpannableString(R.string.press_group_img);
        imgHintTextView.setText(imgHintString);
        // The hint about pressing the group image stays only in add mode; onIconPicked and
        // onPhotoChanged hide it once a picture is chosen.
        if (mGroupId >= 0) {
            mSetImgHintLayout.setVisibility(View.GONE);
        }

        mGroupDeviceListView = (SwipeMenuExpandableListView) findViewById(R.id.device_detail_list);
        mGroupDeviceListView.setmMenuStickTo(1);
        mGroupDeviceListView.setOnGroupClickListener(onDeviceClickListener);

        mGroupDeviceListView.setMenuCreator(mCreator);
        mGroupDeviceListView.setOnMenuItemClickListener(mSwipeMenuItemClickListener);
        // Long-pressing any row opens the resequence screen for the whole device list.
        mGroupDeviceListView.setOnItemLongClickListener(mResequenceLongClickListener);

        // The footer row acts as the add-devices button and is disabled while the name field has
        // focus.
        mAddDeviceView = getLayoutInflater().inflate(R.layout.row_footer, null, false);
        TextView textView = (TextView) mAddDeviceView.findViewById(R.id.title);
        textView.setText(getString(R.string.add_devices));
        mGroupDeviceListView.addFooterView(mAddDeviceView);
        mAddDeviceView.setOnClickListener(mAddDeviceListener);

        // Must run after the fragment and the list view are looked up, because it sets the title,
        // the theme and the adapter on them.
        updateUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so group-list and device-status events
        // posted while stopped are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the last adapter built by updateUI, matching the unregister done there
        // before each adapter is replaced.
        if (mDeviceAdapter != null) {
            EventBus.getDefault().unregister(mDeviceAdapter);
        }
    }

    /**
     * After the manager rebuilds the group list, the group is looked up again by id and the UI
     * rebuilt with a fresh adapter. If no group has that id, which includes add mode with id -1,
     * the current object is kept.
     */
    public void onEventMainThread(MDManager.EventGroupListConstructed event) {
        MDGroup group = MDManager.getInstance().getGroup(mGroupId);
        if (group != null) {
            mGroup = group;
            updateUI();
        }
        mRefreshView.setRefreshing(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The quit action exists only in add mode and lets the user leave without saving the new
        // group.
        if (mGroupId < 0) {
            getMenuInflater().inflate(R.menu.menu_quit, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackKeyDown();
                break;
            case R.id.action_quit:
                // Closes any open empty-name alert from the fragment before finishing, so the
                // dialog does not outlive the window.
                AlertDialog shownAlertDialog = mThemeFragment.getEmptyNameAlertDialog();
                if (shownAlertDialog != null) {
                    shownAlertDialog.dismiss();
                }
                finish();
                break;
            
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_SELECT_DEVICE:
                if (resultCode == RESULT_OK) {
                    // Pairs each index of the current selectable devices with the boolean at the
                    // same index in the returned array. For example, [A, B, C] with [false, true,
                    // true] gives [B, C]. A shorter array makes getBoolean throw, which ends the
                    // loop, and the devices collected so far are still applied.
                    ArrayList<MDBaseDevice> allDevices = MDDeviceListUtil.getSelectableDevices();
                    ArrayList<MDBaseDevice> newDevices = new ArrayList<MDBaseDevice>();

                    String selectString = data.getStringExtra("ExtraGroupDevices");
                    try {
                        JSONArray selectArray = new JSONArray(selectString);
                        for (int i = 0; i < allDevices.size(); i++) {
                            if (selectArray.getBoolean(i)) {
                                newDevices.add(allDevices.get(i));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Replaces the group's whole device list with the selection rather than
                    // appending to it; the adapter refreshes on success.
                    mGroup.setDevice(newDevices).done(new Promise.Done<Boolean>() {
                        @Override
                        public void onDone(Boolean result) {
                            mDeviceAdapter.refresh();
                        }
                    }).fail(new DefaultFail("GroupDetailActivity mGroup.setDevice", true));
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key and routes it through the same save check as the toolbar home
        // button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackKeyDown();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onBackKeyDown() {
        // The activity only leaves when the fragment accepts the current title; otherwise it stays
        // open. In add mode the group is first sent to addGroup under a progress dialog, and the
        // activity finishes on the main thread once that resolves.
        if (mThemeFragment.onTitleTextChanged()) {
            if (mGroupId < 0) {
                showProgressDialog();
                MDManager.getInstance().addGroup(mGroup).done(new Promise.DoneOnMainThread<Integer>() {
                    @Override
                    public void onDone(Integer result) {
                        dismissProgressDialog();
                        finish();
                    }
                }).fail(new DefaultFail("GroupDetailActivity addGroup", true));
            } else {
                finish();
            }
        }
    }

    /**
     * Runs on create and after each group-list rebuild. The previous adapter is unregistered from
     * the event bus before a new one, bound to the current mGroup, takes its place, so a replaced
     * adapter stops receiving events.
     */
    private void updateUI() {
        setActionBar();
        mThemeFragment.setTitle(mGroup.getName());
        initialTheme();

        if (mDeviceAdapter != null) {
            EventBus.getDefault().unregister(mDeviceAdapter);
        }
        mDeviceAdapter = new GroupDeviceAdapter(this, mGroup);
        mGroupDeviceListView.setAdapter(mDeviceAdapter);
    }

    /**
     * The toolbar shows a fixed add-group title in add mode and the group name otherwise.
     */
    private void setActionBar() {
        if (themeMode == DetailThemeFragment.Mode.GROUP_ADD) {
            setToolbarTitle(getResources().getString(R.string.add_new_group));
        } else {
            setToolbarTitle(mGroup.getName());
        }
        setToolbarBackEnabled(true);
    }

    /**
     * Applies the stored decor. A URL source shows the photo only if the URL is valid and passes
     * the stored color on even if it resolves to null. Any other source treats the value as an
     * icon id, and a color that resolves to null falls back to gray. The cloud-update failure
     * handlers also call this to restore the stored theme.
     */
    private void initialTheme() {
        MDGroup.Decor decor = mGroup.getDecor();
        MDGroup.Decor.ImageSource imgSource = decor.imgSource;
        String imgValueString = decor.imgValue;
        String colorString = decor.color;
        LogUtil.d(TAG, "imgSource:" + imgSource);
        LogUtil.d(TAG, "imgValue:" + imgValueString);
        LogUtil.d(TAG, "color:" + colorString);

        switch (imgSource) {
            case URL:
                // imgValueString will be url
                if (URLUtil.isValidUrl(imgValueString)) {
                    mThemeFragment.setPhotoFromUrl(imgValueString);
                }
                mBGColor = BGImageConfig.BGColor.fromColorString(colorString);
                LogUtil.d(TAG, "mBGColor: " + mBGColor);
                mThemeFragment.setBGColor(mBGColor);
                break;
            default:
                // imgValueString will be icon id
                mGroupIcon = GroupImageConfig.GroupIcon.fromId(imgValueString);
                LogUtil.d(TAG, "mGroupIcon: " + mGroupIcon);
                mBGColor = BGImageConfig.BGColor.fromColorString(colorString);
                LogUtil.d(TAG, "mBGColor: " + mBGColor);
                if (mBGColor == null) {
                    mBGColor = BGImageConfig.BGColor.GRAY;
                }
                setIconAndBGView();
                break;
        }

    }

    /**
     * A null icon, which includes an unknown id, shows the default group drawable tinted gray;
     * otherwise the icon's detail drawable and its configured color are used. The background uses
     * mBGColor, which callers must set first.
     */
    private void setIconAndBGView() {
        //Set Theme icon
        int iconResId;
        int groupIconColor;
        if (mGroupIcon == null) {
            iconResId = R.drawable.group_detail_default;
            groupIconColor = getResources().getColor(R.color.gray);
        } else {
            iconResId = GroupImageConfig.getDetailIconResId(mGroupIcon);
            groupIconColor = getResources().getColor(GroupImageConfig.getIconColor(mGroupIcon));
        }

        mThemeFragment.setIcon(iconResId, groupIconColor);

        //Set BG color
        mThemeFragment.setBGColor(mBGColor);
    }

    private void initDevice(MDNode node, String admin, String pinCode) {
        // The MAC is stored before init starts, so the status handler can recognize this node's
        // events. Auth must be set on the node before MDDevice.init builds the device from it.
        mMigrateDeviceMac = node.getMACAddress();
        node.setAuth(admin, pinCode);
        MDDevice localDevice = MDDevice.init(node);
        localDevice.init();
    }

    /**
     * MAC of the legacy device being migrated; empty means no migration is in progress. It is
     * cleared on READY or ERROR, so later events for that device are ignored.
     */
    private String mMigrateDeviceMac = "";

    /**
     * Follows the device started in initDevice. READY hands it, cast to MDLegacyDevice, to
     * migrateDevice; ERROR dismisses the progress dialog and offers a retry. Any other status
     * leaves the dialog showing.
     */
    public void onEventMainThread(MDDevice.EventStatusChanged event) {
        LogUtil.e(TAG, "Status:" + event.status);
        MDDevice device = event.device;
        if (device.getMACAddress().equals(mMigrateDeviceMac)) {
            if (event.status == MDDevice.Status.READY) {
                migrateDevice((MDLegacyDevice) device);
                mMigrateDeviceMac = "";
            } else if (event.status == MDDevice.Status.ERROR) {
                dismissProgressDialog();
                showTryAgainAlert();
                mMigrateDeviceMac = "";
            }
        }
    }

    // Interface Methods: ThemeListener
    @Override
    public boolean onNameChanged(String name) {
        // Returns whether the name was applied. A name is rejected only when another group already
        // uses it.
        boolean setNameValid = !nameIsDuplicated(name);
        if (setNameValid) {
            mGroup.setName(name);
        }
        return setNameValid;
    }

    /**
     * Compares case-insensitively against a copy of the manager's group list and shows the
     * duplicate alert itself. With groups "Kitchen" and "Bedroom" and the current name "Kitchen",
     * "BEDROOM" is a duplicate but "kitchen" is not, since it matches the current name.
     */
    private boolean nameIsDuplicated(String name) {
        List<MDGroup> groupList = MDManager.getInstance().getGroupListCopy();
        for (MDGroup group : groupList) {
            if (name.equalsIgnoreCase(group.getName()) && !name.equalsIgnoreCase(mGroup.getName())) {
                DialogUtil.alert(mContext, R.string.warning_name_duplicated_error_msg, R.string.ok);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onNameFocusChanged(Boolean hasFocus) {
        // While the name field has focus, the device list and the add footer are disabled, so taps
        // cannot open other screens mid-edit.
        mGroupDeviceListView.setEnabled(!hasFocus);
        mAddDeviceView.setEnabled(!hasFocus);
    }

    @Override
    public void onIconPicked(int no) {
        // The value is an index into GroupIcon.values() in declaration order, and an out-of-range
        // index throws. The icon decides its paired background color; the view updates at once and
        // is then saved.
        mGroupIcon = GroupImageConfig.GroupIcon.values()[no];
        mBGColor = GroupImageConfig.getBGColor(mGroupIcon);
        setIconAndBGView();
        updateIconToCloud();

        // set invisible
        mSetImgHintLayout.setVisibility(View.GONE);
    }

    @Override
    public void onPhotoChanged(Bitmap photo, String bgColor) {
        // Uploads the photo through the decor. On failure, initialTheme runs on the main thread
        // and puts back the stored theme.
        mGroup.getDecor().setIcon(photo, bgColor).fail(new Promise.FailOnMainThread() {
            @Override
            public void onFail(Exception e) {
                initialTheme();
            }
        });

        // set invisible
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSetImgHintLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onIconReset() {
    }

    // Private Methods
    private void updateIconToCloud() {
        // Requires both mGroupIcon and mBGColor to be non-null, which onIconPicked ensures before
        // calling. On failure, initialTheme reverts the view to the stored decor.
        String mIconIdString = String.valueOf(mGroupIcon.getId());
        String mBGString = mBGColor.getColorString();

        mGroup.getDecor().setIcon(mIconIdString, mBGString).fail(new Promise.FailOnMainThread() {
            @Override
            public void onFail(Exception e) {
                initialTheme();
            }
        });
        LogUtil.d(TAG, "saved icon id: " + mIconIdString);
        LogUtil.d(TAG, "saved BG: " + mBGString);
    }

    private SpannableString getSpannableString(int StringResource) {
        // Passes the resource string and the list image dimension to ChangeSubStringUtil, which
        // builds the spannable.
        SpannableString newString = ChangeSubStringUtil.getNewSubStringToDrawable(this, getResources().getDimension(R.dimen.detail_list_image),
            getString(StringResource));
        return newString;
    }

    private AdapterView.OnItemLongClickListener mResequenceLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Opens the resequence screen with the current device list and the toolbar title. The
            // reordered list replaces the group's list through setDevice, and the adapter
            // refreshes on success.
            ResequenceDeviceActivity.go(mContext, mGroup.getDeviceList(), new ResequenceDeviceActivity.ResequencedDeviceListener() {
                @Override
                public void onResequenced(List<?> list) {
                    mGroup.setDevice((ArrayList<MDBaseDevice>) list).done(new Promise.Done<Boolean>() {
                        @Override
                        public void onDone(Boolean result) {
                            mDeviceAdapter.refresh();
                        }
                    }).fail(new DefaultFail("GroupDetailActivity mGroup.setDevice", true));
                }
            }, true, getToolbarTitle());
            // Returning true consumes the long press, so no click follows it.
            return true;
        }

    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        if (v != null) {
            Boolean isEditTextFocused = v instanceof EditText;
            Boolean isUpMotion = (ev.getAction() == MotionEvent.ACTION_UP);
            // When a touch ends outside a focused EditText, and also outside the toolbar when one
            // exists, the title edit is committed through onTitleTextChanged. The event is then
            // dispatched normally in every case.
            if (isUpMotion && isEditTextFocused && !pointInsideView(ev, v)) {
                if (getToolbar() == null || !pointInsideView(ev, getToolbar())) {
                    mThemeFragment.onTitleTextChanged();
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean pointInsideView(MotionEvent ev, View v) {
        int vCoordinates[] = new int[2];
        v.getLocationOnScreen(vCoordinates);
        // Maps the raw screen point into the view's parent coordinates. For example, a view with
        // left 10 drawn at screen x 50 and a raw x of 60 gives 60 + 10 - 50 = 20. That point
        // counts as inside when it lies between left and right; edges count as inside.
        float x = ev.getRawX() + v.getLeft() - vCoordinates[0];
        float y = ev.getRawY() + v.getTop() - vCoordinates[1];
        if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
            return false;
        }
        return true;
    }
}
