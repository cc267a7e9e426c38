/*
 * Lets the user tick which selectable devices belong to a group and returns the ticks as a JSON
 * array of booleans. The incoming EXTRA_GROUP_DEVICES string holds one boolean per device, in the
 * order that MDDeviceListUtil.getSelectableDevices returns them, and it is applied to the list's
 * checked state. The done action writes the checked state back in the same order.
 */
package com.obnonor.dch.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.utils.MDDeviceListUtil;

import java.util.ArrayList;

import org.belderio.utils.DeviceIconUtil;
import org.json.JSONArray;
import org.json.JSONException;

public class SelectDeviceActivity extends BaseActivity {

    public static final String EXTRA_GROUP_DEVICES = "ExtraGroupDevices";
    private static final String TAG = "SelectDeviceActivity";

    private ListView mDeviceListView;
    private SelectDeviceAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_device);
        setActionBar();

        ArrayList<MDBaseDevice> selectableDevices = MDDeviceListUtil.getSelectableDevices();

        mDeviceListView = (ListView)findViewById(R.id.device_list);
        mAdapter = new SelectDeviceAdapter(selectableDevices);
        mDeviceListView.setAdapter(mAdapter);
        // The ListView itself keeps track of which rows are checked; the adapter only reads that
        // state when it draws a row.
        mDeviceListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple-choice mode the list toggles the tapped row's checked state itself;
                // redrawing makes the checkboxes show the new state.
                mAdapter.notifyDataSetChanged();
            }
        });

        String isGroupDevicesString = getIntent().getStringExtra(EXTRA_GROUP_DEVICES);

        try {
            // Index i of the array matches device i. If the array is shorter or an entry is not a
            // boolean, getBoolean throws, the loop stops, and only the earlier rows are set; a
            // JSONException while parsing leaves every row unchecked.
            JSONArray selectArray = new JSONArray(isGroupDevicesString);

            for (int i = 0; i < selectableDevices.size(); i++) {
                mDeviceListView.setItemChecked(i, selectArray.getBoolean(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing without setResult returns RESULT_CANCELED to the caller.
                finish();
                break;
            case R.id.action_done:
                JSONArray isGroupDevice = new JSONArray();

                // One entry per adapter row, in row order, so the caller can read it index by
                // index like the array it passed in.
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    isGroupDevice.put(mDeviceListView.isItemChecked(i));
                }

                Intent data = new Intent();
                data.putExtra(EXTRA_GROUP_DEVICES, isGroupDevice.toString());
                setResult(RESULT_OK, data);

                finish();

                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    public void setActionBar() {
        setToolbarTitle(R.string.select_device);
        setToolbarBackEnabled(true);
    }

    private class SelectDeviceAdapter extends BaseAdapter {

        /**
         * Holds the list from getSelectableDevices, so row positions equal the indexes in the
         * group array.
         */
        ArrayList<MDBaseDevice> mDeviceSelections;

        public SelectDeviceAdapter(ArrayList<MDBaseDevice> deviceSelections) {
            mDeviceSelections = deviceSelections;
        }

        @Override
        public int getCount() {
            return mDeviceSelections.size();
        }

        @Override
        public MDBaseDevice getItem(int position) {
            return mDeviceSelections.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses convertView when one is given, so each field of the cell is set again on
            // every call.
            View view = convertView;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.cell_device_select, parent, false);
            }

            // parent is the ListView this adapter is attached to; its checked state drives the
            // checkbox.
            ListView listView = (ListView)parent;
            MDBaseDevice deviceSelection = getItem(position);

            CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkbox);
            Boolean isChecked = listView.isItemChecked(position);
            checkBox.setChecked(isChecked);

            TextView nodeTitle = (TextView)view.findViewById(R.id.node_title);
            nodeTitle.setText(deviceSelection.getDisplayName());

            ImageView nodeIcon = (ImageView)view.findViewById(R.id.node_icon);
            View nodeIconMask = view.findViewById(R.id.node_icon_mask);

            DeviceIconUtil.setIconView(SelectDeviceActivity.this, deviceSelection, nodeIcon,nodeIconMask, false);

            return view;
        }
    }
}
