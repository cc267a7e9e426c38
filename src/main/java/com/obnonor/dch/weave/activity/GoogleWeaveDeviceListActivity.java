/*
 * Lists the online devices that discovery says can connect to Weave, and starts the Weave link for
 * one when its row is tapped. Each resume runs a discovery with a progress dialog. When discovery
 * stops, the list is rebuilt from the manager's devices and the discovery nodes, and a fresh
 * adapter is set. After the link dialog reports CANCEL or ERROR, the next resume skips one
 * discovery.
 */
package com.obnonor.dch.weave.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDDiscovery;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDNode;
import com.obnonor.dch.ui.activity.BaseDiscoveryActivity;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;

import org.belderio.utils.DeviceIconUtil;

public class GoogleWeaveDeviceListActivity extends BaseDiscoveryActivity {

    private final int DISCOVERY_TIME_SECOND = 10;
    private View mEmptyLayout;
    private ExpandableListView mListView;
    /**
     * Starts true so the first resume discovers. The dialog listener clears it, and onResume sets
     * it back to true at its end, so it suppresses at most one refresh.
     */
    private boolean mNeedRefresh = true;

    /**
     * Null until the first discovery stops. The adapter reads it only once updateUI has set the
     * adapter, which happens after this list is built.
     */
    private ArrayList<MDDevice> mWeaverDeviceList;

    private OnDiscoveryStopListener mOnDiscoveryStopListener = new OnDiscoveryStopListener() {
        @Override
        public void onDiscoveryStop() {
            dismissProgressDialog();
            updateWeaverDeviceList();
            updateUI();
        }
    };

    public static void go(Context context) {
        Intent intent = new Intent(context, GoogleWeaveDeviceListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_device_list_layout);

        initialToolbar();
        initialComponent();
        setOnDiscoveryStopListener(mOnDiscoveryStopListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mNeedRefresh) {
            // The value 10 is handed to the base class as the discovery time. The list updates
            // when the stop listener fires, not once per discovered device.
            startDiscovery(DISCOVERY_TIME_SECOND);
            showProgressDialog();
        }
        // Reset after the check, so only the resume right after a cancelled or failed link skips
        // discovery.
        mNeedRefresh = true;
    }

    @Override
    protected void onPause() {
        // Stops discovery while the dialog activity or another screen is in front, so each resume
        // starts a fresh run.
        dismissProgressDialog();
        stopDiscovery();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDiscoveredEvent(MDDiscovery.EventDeviceDiscovered evt) {
        MDNode node = evt.node;
        LogUtil.d(TAG, "Model name:" + node.getModelNumber() + ", Mac:" + node.getMACAddress()
                + ", Weaver:" + node.getWeaver() + ", CanConnectWeaver" + node.canConnectWeaver());
    }

    private void initialToolbar() {
        setToolbarTitle(getString(R.string.google_weave_title_weave_registration));
        setToolbarBackEnabled(true);
    }

    private void initialComponent() {
        mEmptyLayout = findViewById(R.id.empty_device_layout);
        TextView emptyTitle = (TextView) findViewById(R.id.empty_device_list_title);
        emptyTitle.setText(getString(R.string.google_weave_device_list_no_weave_device_title));
        mListView = (ExpandableListView) findViewById(R.id.default_device_list);
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                    long id) {
                MDDevice device = (MDDevice) mListView.getExpandableListAdapter()
                        .getGroup(groupPosition);
                signInGoogleAuthAndSetupWeave(device.getMACAddress());
                // Returning false leaves the click to the list view's default handling; groups
                // have no children, so expanding shows nothing.
                return false;
            }
        });
    }

    private void signInGoogleAuthAndSetupWeave(String mac) {
        ConnectWeaveDialogActivity.show(this, mac, new ConnectWeaveDialogActivity.OnConnectFinishListener() {

            @Override
            public void onFinish(ConnectWeaveDialogActivity.ConnectWeaveStatus status) {
                LogUtil.d(TAG, "Connect weave status:" + status.toString());
                switch (status) {
                    case SUCCESS:
                        break;
                    case ERROR:
                        // The listener runs before the dialog activity finishes, so this flag is
                        // set before this screen's onResume reads it.
                        mNeedRefresh = false;
                        showTryAgainAlert();
                        break;
                    case CANCEL:
                        mNeedRefresh = false;
                        break;
                }
            }
        });
    }

    /**
     * A device qualifies only when it is online and the discovery holds a node for its MAC that
     * can connect to Weave. Devices with no node are skipped.
     */
    private void updateWeaverDeviceList() {
        mWeaverDeviceList = new ArrayList<MDDevice>();
        for (MDDevice mdDevice : MDManager.getInstance().getDeviceListCopy()) {
            if (mdDevice.isOnline()) {
                MDNode node = MDManager.getInstance().getDiscovery()
                        .getNode(mdDevice.getMACAddress());
                if (node != null && node.canConnectWeaver()) {
                    mWeaverDeviceList.add(mdDevice);
                }
            }
        }
    }

    private void updateUI() {
        // The empty-state view shows only when no device qualifies.
        mEmptyLayout.setVisibility(mWeaverDeviceList.size() > 0 ? View.GONE : View.VISIBLE);
        // A new adapter is built on each update instead of notifying the old one, so the list view
        // picks up the rebuilt list.
        WeaveDeviceListAdapter adapter = new WeaveDeviceListAdapter();
        mListView.setAdapter(adapter);
    }

    /**
     * Group-only adapter: each qualifying device is one row, and there are no child rows.
     */
    private class WeaveDeviceListAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return mWeaverDeviceList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Returns null for an empty list, but getGroupCount is then 0, so no row asks for it.
            return mWeaverDeviceList.size() > 0 ? mWeaverDeviceList.get(groupPosition) : null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            // Rows are reused when the list passes a convertView; only the first use of a row
            // inflates the layout.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.cell_device, null);
            }

            ImageView iconImageView = (ImageView) convertView.findViewById(R.id.node_icon);
            View iconMaskView = convertView.findViewById(R.id.node_icon_mask);
            TextView titleTextView = (TextView) convertView.findViewById(R.id.node_title);
            // The power button from the shared cell layout is hidden on every bind, reused rows
            // included.
            convertView.findViewById(R.id.power_button).setVisibility(View.GONE);

            MDDevice device = (MDDevice) getGroup(groupPosition);
            DeviceIconUtil.setIconView(GoogleWeaveDeviceListActivity.this, device, iconImageView,
                    iconMaskView, false);
            titleTextView.setText(device.getDisplayName());

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            return null;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
