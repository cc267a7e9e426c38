/*
 * Lists basic schedules from a ScheduleArray in the same row layout as the advanced list: the
 * schedule's name and a checkbox bound to its selected flag. Tapping a row opens the basic editor
 * with the position and the Schedule. Swipe-menu item 0 asks the parent to remove the schedule,
 * and tapping the checkbox area selects it under the "basic" tag. The parent activity must be a
 * ScheduleActivity for these callbacks to work.
 */
package com.obnonor.dch.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.baoyz.swipemenulistview.BaseSwipeListAdapter;
import com.baoyz.swipemenulistview.ContentViewWrapper;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.ui.activity.ScheduleActivity;
import com.obnonor.dch.ui.activity.ScheduleBasicActivity;
import com.obnonor.dch.ui.schedule.Schedule;
import com.obnonor.dch.ui.schedule.ScheduleArray;

public class ScheduleBasicListAdapter extends BaseSwipeListAdapter {

    private final Activity mParentActivity;
    private ScheduleArray mScheduleArray;

    public ScheduleBasicListAdapter(Activity from, ScheduleArray scheduleArray) {
        mParentActivity = from;
        mScheduleArray = scheduleArray;
    }

    @Override
    public int getCount() {
        // A null or empty array gives a count of 0.
        return (mScheduleArray != null && mScheduleArray.size() > 0 ? mScheduleArray.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        return mScheduleArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public ContentViewWrapper getViewAndReusable(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Stays true only when convertView is recycled; a freshly inflated row reports false.
        boolean reUsable = true;
        if (row == null) {
            LayoutInflater infalInflater = (LayoutInflater) mParentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = infalInflater.inflate(R.layout.cell_device_schedule, null);
            reUsable = false;
        }

        // The cast means this adapter must sit inside a SwipeMenuListView.
        SwipeMenuListView mListView = (SwipeMenuListView) parent;

        CheckBox checkBox = (CheckBox) row.findViewById(R.id.cell_device_schedule_check_box);
        View checkBoxTouchArea = row.findViewById(R.id.cell_device_schedule_check_box_touch_area);
        TextView scheduleName = (TextView) row.findViewById(R.id.cell_device_schedule_name);

        // The cast relies on ScheduleArray.get returning Schedule instances.
        Schedule scheduleItem = (Schedule) getItem(position);
        boolean isSelected = scheduleItem.getSelected();

        // Both listeners apply to the whole list and are replaced on each bind; the handlers use
        // the position they are given, not the bound one.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ScheduleBasicActivity.go(mParentActivity, position, (Schedule) getItem(position));
            }
        });

        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Only menu index 0 is handled; any other index is ignored.
                switch (index) {
                    case 0:
                        // remove schedule item
                        ((ScheduleActivity) mParentActivity).removeBasicSchedule(position);
                        break;
                }
                return false;
            }
        });


        checkBox.setChecked(isSelected);
        // The position is captured at bind time, and "basic" tells the parent which list it
        // indexes into.
        checkBoxTouchArea.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ScheduleActivity) mParentActivity).setSelectedSchedule("basic", position);
            }
        });

        scheduleName.setText(scheduleItem.getScheduleName());

        return new ContentViewWrapper(row, reUsable);
    }

    @Override
    public boolean isItemSwipable(int position) {
        return true;
    }
}
