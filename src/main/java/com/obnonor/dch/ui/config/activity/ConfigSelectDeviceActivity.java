/*
 * Lists configurable device types as groups in an expandable list, with each type's devices as
 * children, built from a ConfigAllTypeList created with the cloud's fromEu() flag. Only one group
 * stays expanded: the expand listener collapses the group recorded in sPrev. Tapping a device
 * opens DefaultManualActivity with that device's ConfigDefaultManual. The inner adapter holds no
 * data of its own and reads mDeviceTypeList on every call, so onCreate builds the list before
 * attaching the adapter.
 */
package com.obnonor.dch.ui.config.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.cloud.MDCloud;
import com.obnonor.dch.device.config.ConfigAllTypeList;
import com.obnonor.dch.device.config.ConfigDefaultManual;
import com.obnonor.dch.ui.activity.BaseToolbarActivity;
import com.obnonor.dch.ui.activity.MainActivity;

public class ConfigSelectDeviceActivity extends BaseToolbarActivity {

    private ExpandableListView mExpandableListView;
    private DeviceAllTypeAdapter mAdapter;

    private ConfigAllTypeList mDeviceTypeList;

    /**
     * Position of the last expanded group, or -1 before any expansion. A manual collapse does not
     * reset it; collapseGroup on a group that is already collapsed just returns false.
     */
    private int sPrev = -1;

    public static void go(Context from) {
        Intent intent = new Intent(from, ConfigSelectDeviceActivity.class);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_config_select_device);

        // Initial
        initialActionBar();
        // Must run before initialExpandableListView so that the adapter sees a populated
        // mDeviceTypeList on its first layout.
        initialComponent();
        initialExpandableListView();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setup_device_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both items finish this screen, and Cancel also opens MainActivity; the superclass is
        // called for every item.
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

    private void initialActionBar() {

        setToolbarTitle(R.string.config_select_device_action_title);
        setToolbarBackEnabled(true);

    }

    private void initialComponent() {

        MDCloud cloud = MDManager.getInstance().getCloud();
        // Built once per activity creation; which types it holds depends on the flag from
        // cloud.fromEu().
        mDeviceTypeList = new ConfigAllTypeList(this, cloud.fromEu());

    }

    private void initialExpandableListView() {

        mExpandableListView = (ExpandableListView) findViewById(R.id.config_select_device_expandable_list_view);
        mAdapter = new DeviceAllTypeAdapter();
        mExpandableListView.setAdapter(mAdapter);

        // Example: expanding group 0 sets sPrev to 0, then expanding group 2 collapses 0 and sets
        // sPrev to 2.
        mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {

                // Expanding the group recorded in sPrev again keeps it recorded.
                if (sPrev != groupPosition && sPrev != (-1)) {
                    mExpandableListView.collapseGroup(sPrev);
                }

                sPrev = groupPosition;

            }
        });
        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // Group and child positions map straight to ConfigAllTypeList.getDevice, so the
                // adapter order and the click lookup agree.
                ConfigDefaultManual device = mDeviceTypeList.getDevice(groupPosition, childPosition);
                DefaultManualActivity.go(ConfigSelectDeviceActivity.this, device);

                // Returns false, which reports the click to the ExpandableListView as not handled.
                return false;
            }
        });

    }


    /**
     * Every count and item comes from the outer mDeviceTypeList. The null checks give 0 counts and
     * null items if it is not yet built.
     */
    private class DeviceAllTypeAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return (mDeviceTypeList != null ? mDeviceTypeList.size() : 0);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return (mDeviceTypeList != null ? mDeviceTypeList.getThisTypeDevices(groupPosition).size() : 0);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return (mDeviceTypeList != null ? mDeviceTypeList.get(groupPosition) : null);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return (mDeviceTypeList != null ? mDeviceTypeList.getDevice(groupPosition, childPosition) : null);
        }

        /**
         * Ids are just positions, which is why hasStableIds reports false.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @SuppressLint("InflateParams") @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            // Reuses convertView when given. Inflating with a null parent means the root layout_*
            // attributes from the XML are not applied against the list.
            View row = convertView;
            if (row == null) {
                LayoutInflater inf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inf.inflate(R.layout.cell_config_select_device_type, null);
            }

            ImageView icon = (ImageView) row.findViewById(R.id.config_select_device_cell_type_icon);
            TextView typeTitle = (TextView) row.findViewById(R.id.config_select_device_cell_type_title);
            ImageView indicator = (ImageView) row.findViewById(R.id.config_select_device_cell_type_indicator);

            // The icon resource is looked up per group index in the type list.
            int deviceTypeIconResourceId = mDeviceTypeList.getTypeIconResourceId(groupPosition);
            icon.setImageResource(deviceTypeIconResourceId);

            // The title is the group object's toString().
            typeTitle.setText(getGroup(groupPosition).toString());

            // Types with no devices get no indicator. Otherwise the arrow points up when the group
            // is expanded and down when collapsed.
            if (getChildrenCount(groupPosition) > 0) {

                indicator.setVisibility(View.VISIBLE);

                if (isExpanded) {
                    indicator.setImageResource(R.drawable.ic_ind_up);
                } else {
                    indicator.setImageResource(R.drawable.ic_ind_down);
                }

            } else {
                indicator.setVisibility(View.GONE);
            }

            return row;
        }

        @SuppressLint("InflateParams") @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            View row = convertView;
            if (row == null) {
                LayoutInflater inf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inf.inflate(R.layout.cell_config_select_device_type_devices, null);
            }

            TextView deviceNameTextView = (TextView) row.findViewById(R.id.config_select_device_cell_type_device_title);

            // The cast matches the ConfigDefaultManual returned by getDevice through getChild.
            ConfigDefaultManual device = (ConfigDefaultManual) getChild(groupPosition, childPosition);

            String deviceName = device.getDeviceDisplayName();

            deviceNameTextView.setText(deviceName);

            return row;

        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable for onChildClick to fire.
            return true;
        }

    }

}
