/*
 * Lets the user reorder a device list by long-press dragging and hands the new order back. go()
 * stores the list and listener in static fields before starting the activity, and the adapter
 * reads the list from there. A long press starts a drag and copies the list into a working copy.
 * While the pointer moves, the dragged item is moved in that copy to the row under it and hidden,
 * and the list scrolls near its edges. A drop on the list makes the copy the shared list. Done
 * passes the shared list to the listener and closes.
 */
package com.obnonor.dch.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.MDBaseDevice;

import java.util.ArrayList;
import java.util.List;

import org.belderio.utils.DeviceIconUtil;

public class ResequenceDeviceActivity extends BaseToolbarActivity {

    /**
     * Shared between go(), the adapter and the drop handler; a drop replaces it with the working
     * copy.
     */
    public static List<?> sList;

    /**
     * The list and listener travel through static fields rather than the intent, so they must be
     * set before the activity starts.
     */
    public static void go(Context context, List<?> devices, ResequencedDeviceListener listener, boolean isDeviceList, String title) {
        Intent intent = new Intent(context, ResequenceDeviceActivity.class);
        sList = devices;
        sListener = listener;
        intent.putExtra(KEY_IS_DEVICE_LIST, isDeviceList);
        intent.putExtra(KEY_TITLE, title);
        context.startActivity(intent);
    }

    private static final String KEY_TITLE = "title";
    private static final String KEY_IS_DEVICE_LIST = "deviceList";

    private ResequenceDeviceAdapter mAdapter;
    private boolean mIsDeviceList = false;
    private ListView mListview;
    private boolean mIsDragging = false;
    /**
     * Item being dragged, found in the working copy by equals() when it is removed or hidden.
     */
    private Object mTempDevice;
    /**
     * Working copy shown while dragging; sList stays as it was until a drop.
     */
    private List<Object> mFakeList = new ArrayList<Object>();
    private static ResequencedDeviceListener sListener;
    private String mTitle;
    private final int MOVE_SPEED = 1;
    /**
     * Last valid row under the pointer, -1 until one is seen.
     */
    private int mTempPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resequence_device);
        initialActionBar();
        initialComponent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_done:
            // sListener is null when the screen was recreated without go().
            if (sListener != null) {
                sListener.onResequenced(sList);
            }
            finish();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initialActionBar() {
        mTitle = getIntent().getStringExtra(KEY_TITLE);
        setToolbarTitle(mTitle);
    }

    private void initialComponent() {
        // Without this flag no adapter or drag handlers are set, and the list stays empty.
        mIsDeviceList = getIntent().getBooleanExtra(KEY_IS_DEVICE_LIST, false);
        mListview = (ListView) findViewById(R.id.resequence_list);
        if (mIsDeviceList) {
            mAdapter = new ResequenceDeviceAdapter(this);
            mListview.setAdapter(mAdapter);
            mListview.setOnItemLongClickListener(onLongClickResequenceListener);
            mListview.setOnDragListener(onDragListener);
        }
    }

    private class ResequenceDeviceAdapter extends BaseAdapter {

        private Context mContext;

        public ResequenceDeviceAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            // The adapter shows the working copy during a drag and sList otherwise.
            if (mIsDragging) {
                if (mFakeList != null) return mFakeList.size();
            } else {
                if (sList != null) return sList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (mIsDragging) {
                if (mFakeList != null) return mFakeList.get(position);
            } else {
                if (sList != null) return sList.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.cell_device, null);
            }

            ImageView icon = (ImageView) view.findViewById(R.id.node_icon);
            View mask = view.findViewById(R.id.node_icon_mask);
            TextView text = (TextView) view.findViewById(R.id.node_title);
            View powerButton = view.findViewById(R.id.power_button);
            powerButton.setVisibility(View.GONE);

            // Every item is treated as an MDBaseDevice, which the device-list flag implies.
            MDBaseDevice baseDevice = (MDBaseDevice) getItem(position);

            view.setVisibility(View.VISIBLE);
            if (mIsDragging) {
                // The dragged item's row is hidden so that only the drag shadow shows it.
                if (mTempDevice.equals(mFakeList.get(position))) {
                    view.setVisibility(View.INVISIBLE);
                } else {
                    DeviceIconUtil.setIconView(mContext, baseDevice, icon, mask, false);
                    text.setText(baseDevice.getDisplayName());
                }
            } else {
                DeviceIconUtil.setIconView(mContext, baseDevice, icon, mask, false);
                text.setText(baseDevice.getDisplayName());
            }

            return view;
        }
    }

    public interface ResequencedDeviceListener {
        void onResequenced(List<?> resequencList);
    }

    /**
     * Starts a drag with the device as local state, then copies sList so the moves below leave it
     * untouched.
     */
    private AdapterView.OnItemLongClickListener onLongClickResequenceListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            // Get selected device
            MDBaseDevice selectedDevice = (MDBaseDevice) mAdapter.getItem(position);

            // Build shadow to follow touch point
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);

            // Start drag and pass given data to drag event listener
            view.startDrag(null, shadowBuilder, selectedDevice, position);

            mIsDragging = true;
            mTempDevice = selectedDevice;
            mFakeList = new ArrayList<Object>();
            for (Object dev : sList) {
                mFakeList.add(dev);
            }
            mAdapter.notifyDataSetChanged();

            return true;
        }
    };

    private View.OnDragListener onDragListener = new View.OnDragListener() {
        // Handles dragged events
        @Override
        public boolean onDrag(View v, DragEvent event) {

            // Define a variable to store the action type for the incoming event
            final int action = event.getAction();
            switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                break;
            case DragEvent.ACTION_DROP:
                // A drop on the list commits the new order. A drag that ends elsewhere gets only
                // DRAG_ENDED, so sList keeps the old order.
                sList = mFakeList;
                mAdapter.notifyDataSetChanged();
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                mIsDragging = false;
                mAdapter.notifyDataSetChanged();
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                // pointToPosition gives -1 off any row, and the range check skips that case.
                // Dragging item A from row 0 over row 3 removes it, shifts B, C and D up one, and
                // inserts A at 3.
                final int position = mListview.pointToPosition((int) event.getX(), (int) event.getY());
                if (position < mFakeList.size() && position >= 0) {
                    // Move
                    mFakeList.remove(mTempDevice);
                    mFakeList.add(position, mTempDevice);
                    mAdapter.notifyDataSetChanged();
                }

                // Scroll the list when dragging near its edges
                if (position >= 0) {
                    // Keeping the last valid row lets edge scrolling go on while the pointer is
                    // between rows.
                    mTempPosition = position;
                }
                updateListViewVisible(mTempPosition);
                break;
            default:
                break;
            }
            return true;
        }
    };

    /**
     * Scrolls one item up when the row is within one of the first visible row, otherwise one item
     * down when it is within one of the last. With first 4 and last 12, row 5 gives top 1, so the
     * list scrolls up.
     */
    private void updateListViewVisible(int itemPos) {
        int first = mListview.getFirstVisiblePosition();
        int last = mListview.getLastVisiblePosition();
        int top = itemPos - first;
        int buttom = last - itemPos;
        if (top <= 1) {
            mListview.smoothScrollByOffset(-1 * MOVE_SPEED);
        } else if (buttom <= 1) {
            mListview.smoothScrollByOffset(1 * MOVE_SPEED);
        }
    }
}
