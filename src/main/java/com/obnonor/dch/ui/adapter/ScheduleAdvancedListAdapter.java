/*
 * Lists advanced schedules that are held as JSON objects, one row each with the schedule's name
 * and a checkbox showing whether it is the selected schedule. Binding reads the name, the entries
 * array and a "selected" flag from each object, and any key that is absent keeps its default.
 * Tapping a row opens the advanced editor, swipe-menu item 0 removes the schedule, and tapping the
 * checkbox area selects it. All three actions call back into the parent activity, which must be a
 * ScheduleActivity. The adapter holds the caller's list itself, so changes the caller makes to it
 * appear once the list view is notified.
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
import com.obnonor.dch.device.schedule.AdvancedScheduleHelper;
import com.obnonor.dch.ui.activity.ScheduleActivity;
import com.obnonor.dch.ui.activity.ScheduleAdvancedActivity;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleAdvancedListAdapter extends BaseSwipeListAdapter {

    /**
     * Used here only for its key name constants.
     */
    private AdvancedScheduleHelper mAdvancedScheduleHelper = new AdvancedScheduleHelper();
    private String THIS_LOG_NAME = "ScheduleAdvancedListAdapter. ";

    private final Activity mParentActivity;
    private ArrayList<JSONObject> mScheduleArray;


    public ScheduleAdvancedListAdapter(Activity from, ArrayList<JSONObject> scheduleArray) {
        mParentActivity = from;
        mScheduleArray = scheduleArray;
    }

    @Override
    public int getCount() {
        // A null or empty list gives a count of 0, so no rows are built.
        return (mScheduleArray != null && mScheduleArray.size() > 0 ? mScheduleArray.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        return (mScheduleArray.get(position) != null ? mScheduleArray.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public ContentViewWrapper getViewAndReusable(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // False only for a freshly inflated row; recycled rows report true through
        // ContentViewWrapper.
        boolean reUsable = true;
        if (row == null) {
            LayoutInflater infalInflater = (LayoutInflater) mParentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = infalInflater.inflate(R.layout.cell_device_schedule, null);
            reUsable = false;
        }

        // The parent is cast to SwipeMenuListView, so this adapter only works inside that list
        // type.
        SwipeMenuListView mListView = (SwipeMenuListView) parent;

        CheckBox checkBox = (CheckBox) row.findViewById(R.id.cell_device_schedule_check_box);
        View checkBoxTouchArea = row.findViewById(R.id.cell_device_schedule_check_box_touch_area);
        TextView scheduleNameTextView = (TextView) row.findViewById(R.id.cell_device_schedule_name);

        // Defaults used when a key is missing or parsing fails: a blank name, an empty entries
        // array and an unchecked box.
        String thisScheduleName = "";
        JSONArray thisScheduleArray = new JSONArray();
        boolean isSelected = false;

        // Any exception, for example "selected" holding a non-boolean, is logged; values read
        // before the failure are kept and the rest stay at their defaults.
        try {
            JSONObject thisSchedule = mScheduleArray.get(position);
            if (thisSchedule.has(mAdvancedScheduleHelper.SCHEDULE_NAME)) {
                thisScheduleName = thisSchedule.getString(mAdvancedScheduleHelper.SCHEDULE_NAME);
            }
            if (thisSchedule.has(mAdvancedScheduleHelper.SCHEDULE)) {
                thisScheduleArray = thisSchedule.getJSONArray(mAdvancedScheduleHelper.SCHEDULE);
            }
            if (thisSchedule.has("selected")) {
                isSelected = thisSchedule.getBoolean("selected");
            }
        } catch (Exception e) {
            LogUtil.e(THIS_LOG_NAME + " Function: getView", e.toString());
        }

        // Both listeners apply to the whole list and are replaced on every bind. The click handler
        // uses its own position parameter, so it does not matter which row installed it last.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject clickedSchedule = mScheduleArray.get(position);
                String clickedScheduleName = "";
                JSONArray clickedScheduleArray = new JSONArray();

                try {
                    if (clickedSchedule.has(mAdvancedScheduleHelper.SCHEDULE_NAME)) {
                        clickedScheduleName = clickedSchedule.getString(mAdvancedScheduleHelper.SCHEDULE_NAME);
                    }
                    if (clickedSchedule.has(mAdvancedScheduleHelper.SCHEDULE)) {
                        // Rebuilding the array from its string form gives the editor a separate
                        // array, so edits to it don't reach the stored JSON object.
                        clickedScheduleArray = new JSONArray(clickedSchedule.getJSONArray(mAdvancedScheduleHelper.SCHEDULE).toString());
                    }
                } catch (Exception e) {
                    LogUtil.e(THIS_LOG_NAME + " Function: setOnItemClickListener", e.toString());
                }

                // If parsing failed, the editor still opens, with an empty name or an empty array
                // for whatever could not be read.
                ScheduleAdvancedActivity.go(mParentActivity, clickedScheduleName, clickedScheduleArray, position);
            }
        });


        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Only menu index 0 (delete) is handled; other indexes do nothing.
                switch (index) {
                    case 0:
                        // remove schedule item
                        ((ScheduleActivity) mParentActivity).removeAdvancedSchedule(position);
                        break;
                }
                return false;
            }
        });


        checkBox.setChecked(isSelected);
        // The "advanced" tag tells the parent which list the position belongs to; the position is
        // the one captured at bind time.
        checkBoxTouchArea.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ScheduleActivity) mParentActivity).setSelectedSchedule("advanced", position);
            }
        });

        scheduleNameTextView.setText(thisScheduleName);

        return new ContentViewWrapper(row, reUsable);
    }

    @Override
    public boolean isItemSwipable(int position) {
        // Every row can be swiped, so every schedule shows the delete menu.
        return true;
    }
}
