/*
 * Edits one schedule's name, start and end times, repeat cycle and days, and returns the edited
 * schedule to the screen that opened it. go stores the calling activity and starts this screen for
 * a result with an index and a schedule as extras; onCreate reads them and builds every view from
 * the schedule. Times are kept as 24-hour hour and minute fields with an AM flag, while the picker
 * dialog works in 12-hour values. The selected cycle limits which end times are allowed, both
 * through adjustEndTime and through the ranges the end-time picker offers. The home button checks
 * the name, writes the fields back into the schedule and finishes with RESULT_OK; the cancel item
 * finishes without setting a result.
 */
package com.obnonor.dch.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.ui.schedule.Schedule;
import com.obnonor.dch.ui.schedule.ScheduleDays;
import com.obnonor.dch.ui.view.CircleButtonLayout;
import com.obnonor.dch.ui.view.CustomButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.cylatro.utils.SoftKeyboardUtils;
import org.cylatro.utils.TimeUtils;

public class ScheduleBasicActivity extends BaseActivity {

    public static final String SCHEDULE_INTENT_DATA_KEY = "schedule";
    public static final String SCHEDULE_INTENT_INDEX_KEY = "index";

    /**
     * Picker labels: AM/PM is index 0/1, hours are 12-hour values 01 to 12, and minutes only come
     * in quarter hours, so any stored minute has to be 0, 15, 30 or 45 to be found again in the
     * picker.
     */
    String[] mAmPmArray = {"AM", "PM"};
    String[] mAllHourArray = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
    String[] mAllMinArray = {"00", "15", "30", "45"};

    /**
     * Set by go and read in saveSchedule, which casts it to ScheduleActivity, so go must be called
     * from a ScheduleActivity or saving throws ClassCastException.
     */
    private static Activity fromActivity;

    private int mIndex;
    private Schedule mSchedule;

    private EditText mScheduleNameTextview;

    private TextView mStartTimeTextView;
    private TextView mStartTimeAmOrPm;
    private TextView mEndTimeTextView;
    private TextView mEndTimeAmOrPm;

    private LinearLayout mStartTimeLayout;
    private LinearLayout mEndTimeLayout;

    /**
     * Hours are 24-hour values from 0 to 23; minutes are the quarter-hour values listed above.
     */
    private int mStartTimeHr, mStartTimeMin;
    private int mEndTimeHr, mEndTimeMin;
    private CircleButtonLayout mCycleLayout;
    private CircleButtonLayout mDaysLayout;

    private ScheduleDays mDays;

    /**
     * True when the matching hour is below 12; kept in step with the hour by every update method.
     */
    private boolean mStartTimeIsAm;
    private boolean mEndTimeIsAm;

    /**
     * Position of the chosen cycle button; adjustEndTime and setTimepickerRange read it to limit
     * the end time.
     */
    private int mCycleSelectedIndex;

    public static void go(Activity from, int index, Schedule schedule) {
        Intent intent = new Intent(from, ScheduleBasicActivity.class);
        fromActivity = from;

        intent.putExtra(SCHEDULE_INTENT_INDEX_KEY, index);
        intent.putExtra(SCHEDULE_INTENT_DATA_KEY, schedule);

        // Request code 0; the result intent built in saveSchedule carries the same two keys back.
        from.startActivityForResult(intent, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_basic);

        // Falls back to -1 when no index was passed; the value is only handed back unchanged in
        // the result.
        mIndex = getIntent().getIntExtra(SCHEDULE_INTENT_INDEX_KEY, -1);
        // The schedule must be present, because initialActionBar and initialComponent read its
        // name at once.
        mSchedule = (Schedule) getIntent().getSerializableExtra(SCHEDULE_INTENT_DATA_KEY);

        initialActionBar();
        initialComponent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_device_schedule_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Home saves instead of just leaving; if the name is refused, saveSchedule shows
                // an alert and the screen stays open.
                saveSchedule();
                break;
            case R.id.device_schedule_detail_cancel:
                // No setResult before finish, so the caller receives RESULT_CANCELED and its
                // schedule is left as it was.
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
        // An empty name marks a schedule that has not been named yet, which gets the generic
        // title.
        if (mSchedule.getScheduleName().equals("")) {
            setToolbarTitle(R.string.schedule_display_name);
        } else {
            setToolbarTitle(mSchedule.getScheduleName());
        }
        setToolbarBackEnabled(true);
    }

    private void initialComponent() {
        mScheduleNameTextview = (EditText) findViewById(R.id.activity_device_schedule_basic_input);
        if (mSchedule.getScheduleName().equals("")) {
            mScheduleNameTextview.setHint(getString(R.string.enter_name));
        } else {
            mScheduleNameTextview.setText(mSchedule.getScheduleName());
        }
        // Enter only hides the keyboard; returning true consumes the key so no new line is
        // inserted.
        mScheduleNameTextview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isDone = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            SoftKeyboardUtils.hideSoftKeyboard(ScheduleBasicActivity.this, v);
                            isDone = true;
                            break;
                        default:
                            break;
                    }
                }

                return isDone;
            }
        });

        // Times are loaded before the cycle, so adjustEndTime is not applied to the stored times
        // when the screen opens.
        initialSetTime();
        initialCycle();
        initialDays();
    }

    private void initialSetTime() {
        mStartTimeLayout = (LinearLayout) findViewById(R.id.activity_device_schedule_basic_start_time);
        mStartTimeTextView = (TextView) findViewById(R.id.activity_device_schedule_basic_start_time_text_view);
        mStartTimeAmOrPm = (TextView) findViewById(R.id.activity_device_schedule_basic_start_time_am_or_pm);
        // Stored times are seconds, converted to hour and minute through the 24-hour update
        // methods.
        initialTime(mSchedule.getStartTimeSecond(), true);
        mStartTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(true);
            }
        });

        mEndTimeLayout = (LinearLayout) findViewById(R.id.activity_device_schedule_basic_end_time);
        mEndTimeTextView = (TextView) findViewById(R.id.activity_device_schedule_basic_end_time_text_view);
        mEndTimeAmOrPm = (TextView) findViewById(R.id.activity_device_schedule_basic_end_time_am_or_pm);
        initialTime(mSchedule.getEndTimeSecond(), false);
        mEndTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(false);
            }
        });
    }

    private void initialCycle() {
        mCycleLayout = (CircleButtonLayout) findViewById(R.id.activity_device_schedule_basic_cycyle_content);
        // One button per cycle entry; the button at the schedule's stored cycle index starts
        // selected and sets mCycleSelectedIndex.
        for (int i = 0; i < mSchedule.getScheduleCycle().size(); i++) {
            CustomButton circleButton = new CustomButton(this, R.layout.cell_button_circle);
            circleButton.setText(mSchedule.getScheduleCycle().get(i).toString());
            circleButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            if (mSchedule.getScheduleCycleIndex() == i) {
                mCycleSelectedIndex = i;
                circleButton.setSelected(true);
            }
            mCycleLayout.addViewAuto(circleButton);
        }
        mCycleLayout.setSingleSelected(true);
        mCycleLayout.setOnCircleButtonToggledListener(new CircleButtonLayout.OnCircleButtonToggledListener() {
            @Override
            public void onToggled(int index) {
                mCycleSelectedIndex = index;
                // A new cycle can make the current end time invalid, so it is moved onto the
                // cycle's grid right away.
                adjustEndTime();
            }
        });
    }

    private void initialDays() {
        mDaysLayout = (CircleButtonLayout) findViewById(R.id.activity_device_schedule_basic_days_content);
        mDays = mSchedule.getDays();
        for (int i = 0; i < mDays.size(); i++) {
            CustomButton circleButton = new CustomButton(this, R.layout.cell_button_circle);
            circleButton.setText(mDays.get(i).toString());
            circleButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            // For an unnamed schedule the first day is switched on in mDays and its button shown
            // selected; other days keep their stored state.
            if (mSchedule.getScheduleName().equals("") && i == 0) {
                mDays.toggleIndex(0);
                circleButton.setSelected(true);
            } else {
                circleButton.setSelected(mSchedule.isDaysSelected(i));
            }
            mDaysLayout.addViewAuto(circleButton);
        }
        mDaysLayout.setAllowNoneSelected(false);
        mDaysLayout.setOnCircleButtonToggledListener(new CircleButtonLayout.OnCircleButtonToggledListener() {
            @Override
            public void onToggled(int index) {
                // Each toggle flips one day in mDays, which is written back to the schedule on
                // save.
                mDays.toggleIndex(index);
            }
        });
    }

    private void initialTime(int timeSecond, final boolean isStartTime) {
        TimeUtils.getHrAndMinBySecond(timeSecond, new TimeUtils.OnTimeParseFinishedListener() {
            @Override
            public void onTimeParseFinished(int hour, int minute) {
                if (isStartTime) {
                    updateStartTime(hour, minute);
                } else {
                    updateEndTime(hour, minute);
                }
            }
        });
    }

    private void saveSchedule() {
        // The name check runs first; a null result stops the whole save, so nothing in the
        // schedule changes.
        String thisScheduleName = checkScheduleName(this, (ScheduleActivity) fromActivity, mScheduleNameTextview, mSchedule.getScheduleName());
        // Both times are converted from the 24-hour fields, so a 12-hour display value is never
        // saved.
        int startTimeInSec = TimeUtils.getSecondByHrAndMin(mStartTimeHr, mStartTimeMin);
        int endTimeInSec = TimeUtils.getSecondByHrAndMin(mEndTimeHr, mEndTimeMin);

        if (thisScheduleName != null) {
            mSchedule.setScheduleName(thisScheduleName);
            mSchedule.setStartTimeSecond(startTimeInSec);
            mSchedule.setEndTimeSecond(endTimeInSec);
            mSchedule.setScheduleCycle(mCycleSelectedIndex);
            mSchedule.setDays(mDays);

            Intent intent = new Intent();
            intent.putExtra(SCHEDULE_INTENT_INDEX_KEY, mIndex);
            intent.putExtra(SCHEDULE_INTENT_DATA_KEY, mSchedule);
            // The type 0 marks a result from this basic editor.
            intent.putExtra("schedule_type", 0);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * The name checks of both schedule editors (basic and advanced): what is wrong with the name
     * typed is listed in an alert. Returns the name, or null when it is refused.
     */
    static String checkScheduleName(Activity editor, ScheduleActivity schedules, EditText input, String originalName) {
        ArrayList<String> alertMsg = new ArrayList<>();
        String scheduleNameHint = editor.getString(R.string.enter_name);
        String thisScheduleName = input.getText().toString().trim();
        // Text equal to the hint string is treated the same as an empty field.
        if (thisScheduleName.equals(scheduleNameHint)) {
            thisScheduleName = "";
        }
        if (thisScheduleName.equals("")) {
            alertMsg.add(editor.getString(R.string.warning_edittext_empty_error_msg));
        } else if (thisScheduleName.matches(editor.getString(R.string.warning_excluded_punctuation))) {
            alertMsg.add(editor.getString(R.string.warning_edittext_punctuation));
        } else {
            ArrayList<String> scheduleNames = new ArrayList<>();
            scheduleNames.addAll(schedules.getBasicScheduleNames());
            scheduleNames.addAll(schedules.getAdvancedScheduleNames());
            for (String name : scheduleNames) {
                // Names are compared ignoring case against both basic and advanced schedules; a
                // name equal to this schedule's own original name is let through, so keeping it or
                // changing only its case is allowed. Each clashing name adds one message.
                if (thisScheduleName.equalsIgnoreCase(name) && !thisScheduleName.equalsIgnoreCase(originalName)) {
                    alertMsg.add(editor.getString(R.string.warning_name_duplicated_error_msg));
                }
            }
        }

        if (alertMsg.size() > 0) {
            // Messages are joined with a newline between them and none after the last.
            String msg = "";
            for (int i = 0; i < alertMsg.size(); i++) {
                msg = msg + alertMsg.get(i);
                if (i < alertMsg.size() - 1) {
                    msg = msg + "\n";
                }
            }

            new AlertDialog.Builder(editor)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            // The alert only informs; returning null makes the caller stop and keep the editor
            // open.
            return null;
        }
        return thisScheduleName;
    }

    private void showTimePicker(final boolean isStartTime) {
        //*** Create Time Picker
        final Dialog timepickerDialog = new Dialog(this);
        timepickerDialog.setContentView(R.layout.dialog_schedule_timepicker);
        Button saveButton = (Button) timepickerDialog.findViewById(R.id.button_save);
        final NumberPicker hourPicker = (NumberPicker) timepickerDialog.findViewById(R.id.hour_picker);
        final NumberPicker minutePicker = (NumberPicker) timepickerDialog.findViewById(R.id.minute_picker);
        final NumberPicker amPmPicker = (NumberPicker) timepickerDialog.findViewById(R.id.am_pm_picker);
        // The returned map holds the exact hour and minute label arrays set on the pickers, so the
        // save handler can turn picker positions back into numbers.
        final HashMap<String, String[]> timeHashMap = setTimepickerRange(isStartTime, hourPicker, minutePicker, amPmPicker);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isAm = false;
                // Position 0 of the AM/PM picker is AM, matching the order of mAmPmArray.
                if (amPmPicker.getValue() == 0) {
                    isAm = true;
                }
                String[] hourArray = timeHashMap.get("hourArray");
                String[] minArray = timeHashMap.get("minArray");
                int hourIndex = Integer.valueOf(hourPicker.getValue());
                // Picker values are positions, not times: for example, position 2 of the odd-hour
                // list 01, 03, 05 gives hour 5.
                int hour = Integer.valueOf(hourArray[hourIndex]);
                int minIndex = Integer.valueOf(minutePicker.getValue());
                int minute = Integer.valueOf(minArray[minIndex]);

                if (isStartTime) {
                    updateStartTime(isAm, hour, minute);
                    // A new start time can take the end time off the cycle's grid, so it is
                    // realigned; changing only the end time skips this.
                    adjustEndTime();
                } else {
                    updateEndTime(isAm, hour, minute);
                }
                timepickerDialog.dismiss();
            }
        });
        timepickerDialog.show();
    }

    private HashMap<String, String[]> setTimepickerRange(boolean isStartTime, NumberPicker hourPicker, NumberPicker minutePicker, NumberPicker amPmPicker) {
        String[] hourArray;
        String[] minArray;
        int hrIndex = 0;
        int minIndex = 0;
        int amPmIndex;
        HashMap<String, String[]> timeHashMap = new HashMap<>();
        if (isStartTime) {
            hourArray = mAllHourArray;
            // Turns the 24-hour start hour into 12-hour form: 15 becomes 3, and 0 or 12 both
            // become 12.
            int startTimeHr = mStartTimeIsAm ? mStartTimeHr : mStartTimeHr - 12;
            if (startTimeHr == 0) {
                startTimeHr = 12;
            }
            // If no label matches, the picker stays at position 0.
            for (int i = 0; i < hourArray.length; i++) {
                int tempHr = Integer.valueOf(hourArray[i]);
                if (tempHr == startTimeHr) {
                    hrIndex = i;
                }
            }

            minArray = mAllMinArray;
            for (int i = 0; i < minArray.length; i++) {
                int tempMin = Integer.valueOf(minArray[i]);
                if (tempMin == mStartTimeMin) {
                    minIndex = i;
                }
            }

            amPmIndex = mStartTimeIsAm ? 0 : 1;
        } else {
            // Cycles 4 and up offer only hours with the same parity as the start hour. For
            // example, start 14:30 is even, so 02, 04 up to 12 are shown; start 13:00 gives the
            // odd list. Parity is the same in 12-hour and 24-hour form, so the 24-hour start hour
            // can be tested directly.
            if (mCycleSelectedIndex < 4) {
                hourArray = mAllHourArray;
            } else {
                if (mStartTimeHr % 2 == 0) {
                    hourArray = new String[]{"02", "04", "06", "08", "10", "12"};
                } else {
                    hourArray = new String[]{"01", "03", "05", "07", "09", "11"};
                }
            }

            // If the current end hour is not in the offered list, the hour picker opens at its
            // first entry.
            int endTimeHr = mEndTimeIsAm ? mEndTimeHr : mEndTimeHr - 12;
            if (endTimeHr == 0) {
                endTimeHr = 12;
            }
            for (int i = 0; i < hourArray.length; i++) {
                int tempHr = Integer.valueOf(hourArray[i]);
                if (tempHr == endTimeHr) {
                    hrIndex = i;
                }
            }


            // Cycles 0 and 1 allow every quarter hour; cycle 2 allows the two minutes half an hour
            // apart that include the start minute; any higher cycle allows only the start minute
            // itself.
            if (mCycleSelectedIndex == 0 || mCycleSelectedIndex == 1) {
                minArray = mAllMinArray;
            } else if (mCycleSelectedIndex == 2) {
                if (mStartTimeMin == 0 || mStartTimeMin == 30) {
                    minArray = new String[]{"00", "30"};
                } else {
                    minArray = new String[]{"15", "45"};
                }
            } else {
                // Built with the default locale, unlike the display text, which uses
                // Locale.ENGLISH.
                minArray = new String[]{String.format("%02d", mStartTimeMin)};
            }

            minutePicker.setDisplayedValues(minArray);
            for (int i = 0; i < minArray.length; i++) {
                int tempMin = Integer.valueOf(minArray[i]);
                if (tempMin == mEndTimeMin) {
                    minIndex = i;
                }
            }

            amPmIndex = mEndTimeIsAm ? 0 : 1;
        }

        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(hourArray.length-1);
        hourPicker.setDisplayedValues(hourArray);
        hourPicker.setValue(hrIndex);
        // Hours and minutes wrap around, while AM/PM stops at its ends because it has only two
        // values.
        hourPicker.setWrapSelectorWheel(true);

        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(minArray.length-1);
        minutePicker.setDisplayedValues(minArray);
        minutePicker.setValue(minIndex);
        minutePicker.setWrapSelectorWheel(true);

        amPmPicker.setMinValue(0);
        amPmPicker.setMaxValue(mAmPmArray.length - 1);
        amPmPicker.setDisplayedValues(mAmPmArray);
        amPmPicker.setValue(amPmIndex);
        amPmPicker.setWrapSelectorWheel(false);

        timeHashMap.put("hourArray", hourArray);
        timeHashMap.put("minArray", minArray);

        return timeHashMap;
    }

    private void adjustEndTime() {
        if (mCycleSelectedIndex == 2) {
            // Half-hour grid starting at :15 or :45. An end minute off this grid is pushed 15
            // minutes later, for example 10:00 becomes 10:15 and 10:30 becomes 10:45.
            if (mStartTimeMin == 15 || mStartTimeMin == 45) {
                if (mEndTimeMin != 15 && mEndTimeMin != 45) {
                    updateEndTime(mEndTimeHr, mEndTimeMin + 15);
                }
            } else if (mEndTimeMin != 0 && mEndTimeMin != 30) {
                // Grid starting at :00 or :30. End :45 rolls to the next full hour, with 23
                // wrapping to 0, so 10:45 becomes 11:00. Any other off-grid minute becomes :30,
                // so 10:15 becomes 10:30.
                if (mEndTimeMin == 45) {
                    if (mEndTimeHr == 23) {
                        updateEndTime(0, 0);
                    } else {
                        updateEndTime(mEndTimeHr + 1, 0);
                    }
                } else {
                    updateEndTime(mEndTimeHr, 30);
                }
            }
        } else if (mCycleSelectedIndex == 3) {
            // Sets the end minute to the start minute and picks the nearer hour, using minDiff =
            // start minute - end minute. Start :15 and end 10:45 gives -30, so the end becomes
            // 11:15; start :45 and end 10:15 gives 30, so it becomes 10:45 in the same hour; start
            // :45 and end 10:00 gives 45, so it becomes 9:45.
            if (mEndTimeMin != mStartTimeMin) {
                int minDiff = mStartTimeMin - mEndTimeMin;
                if (minDiff > -30 && minDiff <= 30) {
                    updateEndTime(mEndTimeHr, mStartTimeMin);
                } else if (minDiff <= -30) {
                    if (mEndTimeHr == 23) {
                        updateEndTime(0, mStartTimeMin);
                    } else {
                        updateEndTime(mEndTimeHr + 1, mStartTimeMin);
                    }
                } else {
                    if (mEndTimeHr == 0) {
                        updateEndTime(23, mStartTimeMin);
                    } else {
                        updateEndTime(mEndTimeHr - 1, mStartTimeMin);
                    }
                }
            }
        } else if (mCycleSelectedIndex == 4) {
            // End hours with the same parity as the start hour keep the hour and take the start
            // minute. Otherwise the end moves to the next hour when the minutes are at most 30
            // apart, or else to the previous hour: start 8:15 and end 11:00 gives 12:15, start
            // 8:00 and end 11:45 gives 10:00. Both moves wrap between 23 and 0.
            boolean startHrIsEven = mStartTimeHr % 2 == 0;
            boolean endHrIsEven = mEndTimeHr % 2 == 0;

            if (startHrIsEven == endHrIsEven) {
                updateEndTime(mEndTimeHr, mStartTimeMin);
            } else {
                int minDiff = Math.abs(mStartTimeMin - mEndTimeMin);
                if (minDiff <= 30) {
                    if (mEndTimeHr == 23) {
                        updateEndTime(0, mStartTimeMin);
                    } else {
                        updateEndTime(mEndTimeHr + 1, mStartTimeMin);
                    }
                }  else {
                    if (mEndTimeHr == 0) {
                        updateEndTime(23, mStartTimeMin);
                    } else {
                        updateEndTime(mEndTimeHr - 1, mStartTimeMin);
                    }
                }
            }
        }
    }

    /**
     * Takes a 24-hour hour and works out the AM flag itself; used when loading stored times and
     * from adjustEndTime.
     */
    private void updateStartTime(int hourOfDay, int minute) {
        mStartTimeIsAm = hourOfDay < 12;
        mStartTimeHr = hourOfDay;
        mStartTimeMin = minute;
        updateTimeTextViewUi(mStartTimeTextView, mStartTimeAmOrPm, mStartTimeHr, mStartTimeMin, mStartTimeIsAm);
    }

    private void updateEndTime(int hourOfDay, int minute) {
        mEndTimeIsAm = hourOfDay < 12;
        mEndTimeHr = hourOfDay;
        mEndTimeMin = minute;
        updateTimeTextViewUi(mEndTimeTextView, mEndTimeAmOrPm, mEndTimeHr, mEndTimeMin, mEndTimeIsAm);
    }

    /**
     * Takes a 12-hour hour from the picker plus its AM flag and converts it: 12 AM becomes 0, 12
     * PM stays 12, and 3 PM becomes 15.
     */
    private void updateStartTime(boolean isAm, int hour, int minute) {
        mStartTimeIsAm = isAm;
        if (isAm) {
            mStartTimeHr = (hour == 12 ? 0 : hour);
        } else {
            mStartTimeHr = (hour == 12 ? hour : hour + 12);
        }
        mStartTimeMin = minute;
        updateTimeTextViewUi(mStartTimeTextView, mStartTimeAmOrPm, mStartTimeHr, mStartTimeMin, mStartTimeIsAm);
    }

    private void updateEndTime(boolean isAm, int hour, int minute) {
        mEndTimeIsAm = isAm;
        if (isAm) {
            mEndTimeHr = (hour == 12 ? 0 : hour);
        } else {
            mEndTimeHr = (hour == 12 ? hour : hour + 12);
        }
        mEndTimeMin = minute;
        updateTimeTextViewUi(mEndTimeTextView, mEndTimeAmOrPm, mEndTimeHr, mEndTimeMin, mEndTimeIsAm);
    }

    private void updateTimeTextViewUi(TextView timeView, TextView amOrPmView, int hr, int min, boolean isAm) {
        // Shows the 24-hour value in 12-hour form, with 0 and 12 both shown as 12, for example
        // 0:30 as 12:30 AM.
        int hrMod12 = hr % 12;
        if (hrMod12 == 0) {
            hrMod12 = 12;
        }
        timeView.setText(String.format(Locale.ENGLISH, "%02d:%02d", hrMod12, min));
        if (isAm) {
            amOrPmView.setText(getString(R.string.am));
        } else {
            amOrPmView.setText(getString(R.string.pm));
        }
    }
}
