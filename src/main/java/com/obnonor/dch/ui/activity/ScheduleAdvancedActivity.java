package com.obnonor.dch.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.schedule.AdvancedScheduleHelper;
import com.obnonor.dch.ui.schedule.ScheduleDays;
import com.obnonor.lib.utils.LogUtil;

import org.cylatro.utils.SoftKeyboardUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits an advanced schedule on a week grid: one column per weekday, Sunday first, and one row per
 * time slot. Tapping a cell turns its slot on or off. The result goes back to the ScheduleActivity
 * that called go() as the schedule's JSON with its name.
 */
public class ScheduleAdvancedActivity extends BaseActivity {

    public static final String SCHEDULE_INTENT_NAME_KEY = "name";
    public static final String SCHEDULE_INTENT_DATA_KEY = "schedule";
    public static final String SCHEDULE_INTENT_INDEX_KEY = "index";

    // One column of time labels, then the seven weekdays.
    private static final int COLUMN_COUNT = 8;

    /**
     * Set by go() and cast to ScheduleActivity when saving, as in ScheduleBasicActivity.
     */
    private static Activity fromActivity;

    private AdvancedScheduleHelper mAdvancedScheduleHelper = new AdvancedScheduleHelper();

    private int mIndex;
    private String mScheduleName;
    // mSlots[weekday][slot] is true when the slot is in the schedule.
    private boolean[][] mSlots = new boolean[7][getWeekdayGridCount()];

    private EditText mScheduleNameTextview;
    private GridView mGridView;
    private WeekGridAdapter mAdapter;

    /**
     * index is -1 for a new schedule; it comes back unchanged in the result.
     */
    public static void go(Activity from, String name, JSONArray schedule, int index) {
        Intent intent = new Intent(from, ScheduleAdvancedActivity.class);
        fromActivity = from;

        intent.putExtra(SCHEDULE_INTENT_NAME_KEY, name);
        intent.putExtra(SCHEDULE_INTENT_DATA_KEY, schedule.toString());
        intent.putExtra(SCHEDULE_INTENT_INDEX_KEY, index);

        from.startActivityForResult(intent, 0);
    }

    /**
     * The number of time slots in one day.
     */
    public static int getWeekdayGridCount() {
        return AdvancedScheduleHelper.MINUTES_PER_DAY / AdvancedScheduleHelper.GRID_MINUTES;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_advanced);

        mIndex = getIntent().getIntExtra(SCHEDULE_INTENT_INDEX_KEY, -1);
        mScheduleName = getIntent().getStringExtra(SCHEDULE_INTENT_NAME_KEY);
        if (mScheduleName == null) {
            mScheduleName = "";
        }
        readSchedule(getIntent().getStringExtra(SCHEDULE_INTENT_DATA_KEY));

        initialActionBar();
        initialComponent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_device_schedule_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // As in the basic editor, Home saves and Cancel leaves without a result.
            case android.R.id.home:
                saveSchedule();
                break;
            case R.id.device_schedule_detail_cancel:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        showUnsaveChangeDialog();
    }

    private void initialActionBar() {
        if (mScheduleName.equals("")) {
            setToolbarTitle(R.string.schedule_display_name);
        } else {
            setToolbarTitle(mScheduleName);
        }
        setToolbarBackEnabled(true);
    }

    private void initialComponent() {
        mScheduleNameTextview = (EditText) findViewById(R.id.activity_device_schedule_advanced_input);
        if (mScheduleName.equals("")) {
            mScheduleNameTextview.setHint(getString(R.string.enter_name));
        } else {
            mScheduleNameTextview.setText(mScheduleName);
        }
        mScheduleNameTextview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    SoftKeyboardUtils.hideSoftKeyboard(ScheduleAdvancedActivity.this, v);
                    return true;
                }
                return false;
            }
        });

        mGridView = (GridView) findViewById(R.id.activity_device_schedule_advanced_grid);
        mGridView.setNumColumns(COLUMN_COUNT);
        mAdapter = new WeekGridAdapter(new ScheduleDays(this));
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int row = position / COLUMN_COUNT;
                int column = position % COLUMN_COUNT;
                // The header row and the time column are labels only.
                if (row > 0 && column > 0) {
                    mSlots[column - 1][row - 1] = !mSlots[column - 1][row - 1];
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Marks the slots each interval covers, from its start slot up to but not including its end
     * slot. An end of "00:00" is the end of the day.
     */
    private void readSchedule(String scheduleString) {
        if (scheduleString == null) {
            return;
        }
        try {
            JSONArray schedule = new JSONArray(scheduleString);
            for (int i = 0; i < schedule.length(); i++) {
                JSONObject day = schedule.getJSONObject(i);
                int weekday = day.optInt(AdvancedScheduleHelper.DAY, -1);
                JSONArray intervals = day.optJSONArray(AdvancedScheduleHelper.SCHEDULE_ARRAY);
                if (weekday < 0 || weekday > 6 || intervals == null) {
                    continue;
                }
                for (int j = 0; j < intervals.length(); j++) {
                    JSONObject interval = intervals.getJSONObject(j);
                    int start = mAdvancedScheduleHelper.timeToGridPosition(interval.getString(AdvancedScheduleHelper.START_TIME));
                    int end = mAdvancedScheduleHelper.timeToGridPosition(interval.getString(AdvancedScheduleHelper.END_TIME));
                    if (end == 0) {
                        end = getWeekdayGridCount();
                    }
                    for (int slot = start; slot < end && slot < getWeekdayGridCount(); slot++) {
                        mSlots[weekday][slot] = true;
                    }
                }
            }
        } catch (JSONException e) {
            LogUtil.e("read advanced schedule error:" + e.toString());
        }
    }

    /**
     * Each run of neighbouring slots on a day becomes one interval.
     */
    private JSONArray buildSchedule() {
        JSONArray schedule = mAdvancedScheduleHelper.initialSchedule();
        for (int weekday = 0; weekday < 7; weekday++) {
            int runStart = -1;
            for (int slot = 0; slot <= getWeekdayGridCount(); slot++) {
                boolean isOn = slot < getWeekdayGridCount() && mSlots[weekday][slot];
                if (isOn && runStart == -1) {
                    runStart = slot;
                } else if (!isOn && runStart != -1) {
                    mAdvancedScheduleHelper.addSchedule(schedule, weekday, runStart, slot - 1);
                    runStart = -1;
                }
            }
        }
        return schedule;
    }

    private void saveSchedule() {
        String thisScheduleName = ScheduleBasicActivity.checkScheduleName(this, (ScheduleActivity) fromActivity, mScheduleNameTextview, mScheduleName);
        if (thisScheduleName == null) {
            return;
        }

        JSONObject advancedSchedule = new JSONObject();
        try {
            advancedSchedule.put(AdvancedScheduleHelper.SCHEDULE_NAME, thisScheduleName);
            advancedSchedule.put(AdvancedScheduleHelper.SCHEDULE, buildSchedule());
        } catch (JSONException e) {
            LogUtil.e("advanced schedule result error:" + e.toString());
        }

        Intent intent = new Intent();
        intent.putExtra(SCHEDULE_INTENT_INDEX_KEY, mIndex);
        intent.putExtra(SCHEDULE_INTENT_DATA_KEY, advancedSchedule.toString());
        // Marks this result as an advanced schedule for the caller.
        intent.putExtra("schedule_type", 1);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Row 0 holds the weekday labels and column 0 the slot start times; every other cell is one
     * slot of one weekday.
     */
    private class WeekGridAdapter extends BaseAdapter {
        private final ScheduleDays mDayLabels;
        private final int mCellHeight;

        WeekGridAdapter(ScheduleDays dayLabels) {
            mDayLabels = dayLabels;
            mCellHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        }

        @Override
        public int getCount() {
            return COLUMN_COUNT * (getWeekdayGridCount() + 1);
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return position >= COLUMN_COUNT && position % COLUMN_COUNT != 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView cell = (TextView) convertView;
            if (cell == null) {
                cell = new TextView(ScheduleAdvancedActivity.this);
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mCellHeight));
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            }

            int row = position / COLUMN_COUNT;
            int column = position % COLUMN_COUNT;
            if (row == 0) {
                cell.setText(column == 0 ? "" : mDayLabels.get(column - 1));
                cell.setBackgroundColor(getResources().getColor(R.color.white));
            } else if (column == 0) {
                cell.setText(mAdvancedScheduleHelper.gridPositionToTime(row - 1));
                cell.setBackgroundColor(getResources().getColor(R.color.white));
            } else {
                cell.setText("");
                boolean isOn = mSlots[column - 1][row - 1];
                cell.setBackgroundColor(getResources().getColor(isOn ? R.color.blue_config_dl_style : R.color.gray_light));
            }
            return cell;
        }
    }
}
