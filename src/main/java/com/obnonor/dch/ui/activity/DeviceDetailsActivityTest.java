/*
 * Debug screen that lists every action of one device by name. The device is looked up by index in
 * MDManager's device list and, when a second index is given, by index among that device's
 * sub-devices. Tapping a row calls the action's get(null) and logs the value it returns. Result
 * events posted on EventBus are logged by onEvent between onStart and onStop.
 */
package com.obnonor.dch.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.lib.utils.LogUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

public class DeviceDetailsActivityTest extends BaseActivity {
    /**
     * Both extras default to -1, which means "not given".
     */
    public static final String EXTRA_DEVICE_INDEX = "ExtraDeviceIndex";
    public static final String EXTRA_VIRTUAL_DEVICE_INDEX = "ExtraVirtualDeviceIndex";
    
    private static final String TAG = "DeviceDetailsActivityTest";
    
    private TextView mDeviceTitle;
    private ListView mActionList;
    private DeviceActionsAdapter mAdapter = null;
    private int mDeviceIdx;
    private int mVirDeviceIdx;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_details);

        mDeviceTitle = (TextView)findViewById(R.id.device_title);
        mActionList = (ListView)findViewById(R.id.action_list);

        Intent intent = getIntent();
        mDeviceIdx = intent.getIntExtra(EXTRA_DEVICE_INDEX, -1);
        mVirDeviceIdx = intent.getIntExtra(EXTRA_VIRTUAL_DEVICE_INDEX, -1);

        MDBaseDevice dev = null;
        // Without a device index, dev stays null, and the title and list stay empty with no click
        // handler attached.
        if (mDeviceIdx != -1) {
            dev = MDManager.getInstance().getDeviceList().get(mDeviceIdx);
            if (dev != null && mVirDeviceIdx != -1) {
                // The parent is cast to MDDevice only when a sub-device index was given.
                dev = ((MDDevice)dev).getDevices().get(mVirDeviceIdx);
            }
        }

        if (dev != null) {
            mDeviceTitle.setText(dev.getDisplayName());
            mAdapter = new DeviceActionsAdapter(dev);
            mActionList.setAdapter(mAdapter);

            // Add on item clicked handler at last
            mActionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    MDAction action = (MDAction)mAdapter.getItem(position);
                    // Logs whatever get returns right away; any later result from the device
                    // arrives separately through onEvent.
                    Object val = action.get(null);
                    LogUtil.d(TAG, "Cached value for action \"" + action.getName() + "\": " + val);
                }
            });
        }
        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        // Unregisters before super.onStop, the reverse of the order used in onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @SuppressWarnings("unused")
    public void onEvent(MDAction.EventActionResult event) {
        LogUtil.d(TAG, "Action \"" + event.action.getName() + "\" result: " + event.result.status().name() + ", "
                + event.result.msg());
        if (event.result.status() == MDHnap.Result.Status.OK) {
            LogUtil.d(TAG, "Action \"" + event.action.getName() + "\" value: " + event.value);
        }
    }
    
    /**
     * Wraps the action list taken from the device at construction; each row position is its index
     * in that list and also its item id.
     */
    private class DeviceActionsAdapter extends BaseAdapter {
        private MDBaseDevice mDevice = null;
        private List<MDAction> mActions = null;
        
        DeviceActionsAdapter(MDBaseDevice device) {
            mDevice = device;
            mActions = device.getActions();
            LogUtil.d(TAG, "Device:" + mDevice.getDisplayName() + ", actions:" + mActions);
        }

        @Override
        public int getCount() {
            return mActions.size();
        }

        @Override
        public Object getItem(int position) {
            return mActions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, and it shows only the action's name.
            View row = getLayoutInflater().inflate(R.layout.item_device_action, parent, false);
            TextView title = (TextView)row.findViewById(R.id.action_title);
            title.setText(mActions.get(position).getName());
            
            return row;
        }

    }
}
