package com.obnonor.dch.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.Start;
import com.obnonor.dch.device.MDDevice;
import com.yalantis.pulltorefresh.library.PullToRefreshView;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.HnapDeviceStandIn;
import standin.Hosts;

import static com.obnonor.dch.ui.activity.MainActivityTest.close;
import static com.obnonor.dch.ui.activity.MainActivityTest.deviceList;
import static com.obnonor.dch.ui.activity.MainActivityTest.drag;
import static com.obnonor.dch.ui.activity.MainActivityTest.next;
import static com.obnonor.dch.ui.activity.MainActivityTest.row;
import static com.obnonor.dch.ui.activity.MainActivityTest.signIn;
import static com.obnonor.dch.ui.activity.MainActivityTest.texts;
import static com.obnonor.dch.ui.activity.MainActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.CloudStandIn.DEMO_EMAIL;
import static standin.CloudStandIn.DEMO_PASSWORD;

/** The plug's schedules, from its Schedule row, kept by its HNAP stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScheduleTest {
    /**
     * Device list of the signed-in home screen. It is null until the first open() of a test,
     * because JUnit 4 builds a new instance per test; a later open() in the same test reuses it
     * without signing in again.
     */
    private ExpandableListView mDevices;
    /**
     * Controller of the latest schedule screen, replaced by each open(). turned(), editor() and
     * save() read it.
     */
    private ActivityController<ScheduleActivity> mScreen;

    @After
    public void leaveHome() {
        close();
    }

    private static HnapDeviceStandIn plug() {
        return Hosts.device("demo-plug");
    }

    /** The plug's detail screen from the device list, then its Schedule row (once fetched). */
    private ScheduleActivity open() throws Exception {
        if (mDevices == null) {
            signIn(DEMO_EMAIL, DEMO_PASSWORD);
            mDevices = deviceList();
            // Runs only on the first open(), so the plug row is tapped only after the app's copy
            // of the plug reports READY.
            Start.until(() -> DeviceDetailTest.device("demo-plug").status() == MDDevice.Status.READY, 30000);
        }
        View plugRow = row(mDevices, "Living Room Plug");
        mDevices.performItemClick(plugRow, mDevices.getPositionForView(plugRow), 0);
        // next() gives the intent the app started for the detail screen; setup() takes it through
        // create, start and resume so its list exists.
        Activity detail = Robolectric.buildActivity(DeviceDetailActivity.class, next(DeviceDetailActivity.class)).setup().get();
        ExpandableListView rows = detail.findViewById(R.id.device_detail_list);
        // A one-slot array lets the lambda pass the found intent out, since locals a lambda
        // captures must be effectively final.
        Intent[] schedule = new Intent[1];
        // The click is repeated on every poll, because the Schedule row may only appear once the
        // detail screen has fetched, and an earlier click starts nothing.
        Start.until(() -> {
            View r = row(rows, "Schedule");
            rows.performItemClick(r, rows.getPositionForView(r), 0);
            return (schedule[0] = Start.started(ScheduleActivity.class)) != null;
        }, 10000);
        mScreen = Robolectric.buildActivity(ScheduleActivity.class, schedule[0]).setup();
        Start.until(() -> true, 10);
        return mScreen.get();
    }

    /** The schedule screen as the system re-creates it when the phone is turned. */
    private ScheduleActivity turned() throws Exception {
        // recreate() destroys the activity and builds it again as a configuration change does, so
        // later checks see only state the screen restored.
        mScreen.recreate();
        Start.until(() -> true, 10);
        return mScreen.get();
    }

    /** The editor the schedule screen started for a result. */
    private <T extends Activity> T editor(Class<T> cls, Intent[] started) {
        // Keeps the started intent in started[0] so save() can return the result for that exact
        // request.
        started[0] = shadowOf(mScreen.get()).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(cls, started[0]).setup().get();
    }

    /** The editor's Home (save) button; its result goes back to the schedule screen. */
    private void save(Activity editor, Intent started) throws Exception {
        Start.until(() -> true, 10);
        // Home is the editor's save button; the assertion after it checks that the click also
        // finished the editor.
        shadowOf(editor).clickMenuItem(android.R.id.home);
        assertTrue(editor.isFinishing());
        // Pausing before receiveResult and resuming after follows the lifecycle of a screen that
        // sat behind the editor, so its resume runs with the result already delivered.
        mScreen.pause();
        shadowOf(mScreen.get()).receiveResult(started, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        mScreen.resume();
    }

    /** The time picker dialog of a start or end time: hour, minute and AM/PM wheel positions. */
    private static void pickTime(View time, int hour, int minute, int amPm) {
        // Clicking the time view opens the picker dialog, which the next line takes as the latest
        // dialog. The values are wheel positions, not clock values: 5, 2, 1 is sent as 6:30 PM in
        // the first test.
        time.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((NumberPicker) d.findViewById(R.id.hour_picker)).setValue(hour);
        ((NumberPicker) d.findViewById(R.id.minute_picker)).setValue(minute);
        ((NumberPicker) d.findViewById(R.id.am_pm_picker)).setValue(amPm);
        d.findViewById(R.id.button_save).performClick();
    }

    /**
     * Texts of every TextView in the window, read from the decor view down.
     */
    private static List<String> shown(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** Swipes the list's first row open and taps its delete button. */
    private static void swipeDeleteFirst(ListView list) {
        // Child 0 is the topmost row on screen, which is the first schedule while the list is
        // unscrolled.
        View r = list.getChildAt(0);
        float y = r.getTop() + r.getHeight() / 2f;
        // Drags 380 px leftward at the row's vertical centre, starting 20 px inside the right
        // edge, to slide the row open; the tap 10 px from that edge then lands on the revealed
        // delete button.
        drag(list, list.getWidth() - 20, y, list.getWidth() - 400, y);
        touch(list, android.view.MotionEvent.ACTION_DOWN, list.getWidth() - 10, y);
        touch(list, android.view.MotionEvent.ACTION_UP, list.getWidth() - 10, y);
    }

    private static boolean checked(ListView list) {
        // State of the first visible row's check box, which shows whether that schedule is the one
        // the device runs.
        return ((CheckBox) list.getChildAt(0).findViewById(R.id.cell_device_schedule_check_box)).isChecked();
    }

    /**
     * Basic: added in the editor (name, times, cycle, days), it goes to the device selected, shows
     * again after reopening with its values; renamed (and read back by pull-to-refresh),
     * deselected and deleted by swipe.
     */
    @Test
    public void basicScheduleIsAddedRenamedDeselectedAndDeleted() throws Exception {
        // The first open() of this test, so it signs in.
        open();
        // Only a schedule that has sent a request is held by the event bus.
        assertFalse(EventBus.getDefault().isRegistered(DeviceDetailTest.device("demo-motion").getSchedule()));
        // Turning the phone before the empty-state check shows that the text survives re-creation.
        ScheduleActivity screen = turned();
        assertTrue(shown(screen).contains(screen.getString(R.string.no_schedule_description_basic)));
        shadowOf(screen).clickMenuItem(R.id.device_schedule_add);
        Intent[] started = new Intent[1];
        ScheduleBasicActivity basic = editor(ScheduleBasicActivity.class, started);
        ((EditText) basic.findViewById(R.id.activity_device_schedule_basic_input)).setText("Evening");
        pickTime(basic.findViewById(R.id.activity_device_schedule_basic_start_time), 5, 2, 1);
        pickTime(basic.findViewById(R.id.activity_device_schedule_basic_end_time), 9, 2, 1);
        ((ViewGroup) basic.findViewById(R.id.activity_device_schedule_basic_cycyle_content)).getChildAt(3).performClick();
        // Children run from Sunday at 0 to Saturday at 6, as the loop further down checks; Sunday
        // comes already selected.
        ViewGroup days = basic.findViewById(R.id.activity_device_schedule_basic_days_content);
        days.getChildAt(1).performClick();
        days.getChildAt(6).performClick();
        save(basic, started[0]);
        // 6:30 PM to 10:30 PM every hour; Sunday (preset) 0x40 + Monday 0x01 + Saturday 0x20 = 97.
        Start.until(() -> plug().schedules().equals("<BasicSchedule><ScheduleName>Evening</ScheduleName>"
                + "<ScheduleStartTimeInfo><TimeHourValue>6</TimeHourValue><TimeMinuteValue>30</TimeMinuteValue><TimeMidDateValue>true</TimeMidDateValue></ScheduleStartTimeInfo>"
                + "<ScheduleEndTimeInfo><TimeHourValue>10</TimeHourValue><TimeMinuteValue>30</TimeMinuteValue><TimeMidDateValue>true</TimeMidDateValue></ScheduleEndTimeInfo>"
                + "<ScheduleRepeatCycle>60</ScheduleRepeatCycle><ScheduleRepeatDay>97</ScheduleRepeatDay></BasicSchedule>"
                + "{1=Evening, 2=Evening, 3=Evening}"), 10000);

        open();
        screen = turned();
        ListView list = screen.findViewById(R.id.schedule_list_view);
        assertEquals("Evening", MainActivityTest.text(list.getChildAt(0), R.id.cell_device_schedule_name));
        assertTrue(checked(list));
        // Tapping a row opens the basic editor filled with that schedule's values, checked below.
        list.performItemClick(list.getChildAt(0), 0, 0);
        basic = editor(ScheduleBasicActivity.class, started);
        assertTrue(shown(basic).containsAll(List.of("06:30", "PM", "10:30")));
        assertTrue(((ViewGroup) basic.findViewById(R.id.activity_device_schedule_basic_cycyle_content)).getChildAt(3).isSelected());
        days = basic.findViewById(R.id.activity_device_schedule_basic_days_content);
        // Exactly Sunday, Monday and Saturday must be selected, matching the 97 sent earlier.
        for (int i = 0; i < 7; i++)
            assertEquals(i == 0 || i == 1 || i == 6, days.getChildAt(i).isSelected());
        ((EditText) basic.findViewById(R.id.activity_device_schedule_basic_input)).setText("Night");
        ViewGroup cycles = basic.findViewById(R.id.activity_device_schedule_basic_cycyle_content);
        // A cycle is chosen before the times and another after them. The end time then shown,
        // 11:45, is what is sent as hour 11, minute 45, not PM, with repeat cycle 30.
        cycles.getChildAt(1).performClick();
        Start.until(() -> true, 10);
        pickTime(basic.findViewById(R.id.activity_device_schedule_basic_start_time), 9, 1, 0);
        pickTime(basic.findViewById(R.id.activity_device_schedule_basic_end_time), 10, 3, 0);
        cycles.getChildAt(2).performClick();
        Start.until(() -> true, 10);
        assertEquals("11:45", MainActivityTest.text(basic.getWindow().getDecorView(), R.id.activity_device_schedule_basic_end_time_text_view));
        save(basic, started[0]);
        Start.until(() -> plug().schedules().contains("<ScheduleName>Night</ScheduleName>")
                && plug().schedules().endsWith("{1=Night, 2=Night, 3=Night}"), 10000);
        assertTrue(plug().schedules().contains("<ScheduleEndTimeInfo><TimeHourValue>11</TimeHourValue><TimeMinuteValue>45</TimeMinuteValue>"
                + "<TimeMidDateValue>false</TimeMidDateValue></ScheduleEndTimeInfo><ScheduleRepeatCycle>30</ScheduleRepeatCycle>"));
        PullToRefreshView refresh = screen.findViewById(R.id.testRefresh);
        // Keeps the list object from before the refresh. The wait below compares by identity, so
        // it ends only when the refresh has stored a newly fetched list, not merely when the
        // spinner stops.
        Object fetched = DeviceDetailTest.device("demo-plug").getSchedule().getBasicScheduleList();
        // A downward drag from 20 px below the top to 20 px above the bottom pulls the view down
        // and starts a refresh.
        drag(refresh, 100, 20, 100, refresh.getHeight() - 20);
        Start.until(() -> !refresh.isRefreshing() && DeviceDetailTest.device("demo-plug").getSchedule().getBasicScheduleList() != fetched, 10000);
        assertEquals("Night", MainActivityTest.text(list.getChildAt(0), R.id.cell_device_schedule_name));
        assertTrue(checked(list));

        // The click goes to the touch area around the check box. Deselecting leaves the
        // BasicSchedule XML in place but empties the trailing map to {}, and the box unchecks.
        list.getChildAt(0).findViewById(R.id.cell_device_schedule_check_box_touch_area).performClick();
        Start.until(() -> plug().schedules().endsWith("</BasicSchedule>{}") && !checked(list), 10000);
        swipeDeleteFirst(list);
        Start.until(() -> plug().schedules().equals("{}"), 10000);
        assertFalse(shown(screen).contains("Night"));
    }

    /**
     * Advanced: slots tapped on the week grid go to the device as intervals (Sunday is day 7, an
     * end at midnight is 12 AM); reopened, the screen starts on the advanced tab and the editor
     * gets the intervals back; a slot taken off is sent again; a swipe deletes it.
     */
    @Test
    public void advancedScheduleIsDrawnOnTheWeekGridAndKept() throws Exception {
        ScheduleActivity screen = open();
        // Switching to the advanced tab makes the add item start the advanced editor instead of
        // the basic one.
        screen.findViewById(R.id.device_schedule_switch_advanced).performClick();
        Start.until(() -> true, 10);
        assertTrue(shown(screen).contains(screen.getString(R.string.no_schedule_description_advanced)));
        shadowOf(screen).clickMenuItem(R.id.device_schedule_add);
        Intent[] started = new Intent[1];
        ScheduleAdvancedActivity advanced = editor(ScheduleAdvancedActivity.class, started);
        ((EditText) advanced.findViewById(R.id.activity_device_schedule_advanced_input)).setText("Workday");
        // Worked cell: 19 * 8 + 2 = 154 is slot 18 and weekday 1. Slots are half hours, so 18
        // gives 09:00 on Monday; 48 * 8 + 1 = 385 is slot 47, 23:30, weekday 0 (Sunday).
        GridView grid = advanced.findViewById(R.id.activity_device_schedule_advanced_grid);
        // Cell = (slot + 1) * 8 + weekday + 1: Monday 09:00 and 09:30, Sunday 23:30.
        for (int cell : new int[] {19 * 8 + 2, 20 * 8 + 2, 48 * 8 + 1})
            grid.performItemClick(null, cell, cell);
        // The two neighbouring Monday slots are sent as one interval, 9:00 to 10:00, which is why
        // the template is filled with 10 and 0.
        save(advanced, started[0]);
        // The end hour and minute are left as %s so one template serves both checks: 10, 0 after
        // saving and 9, 30 after a slot is removed.
        String monday = "<ScheduleInfo><ScheduleDate>1</ScheduleDate><ScheduleAllDay>false</ScheduleAllDay><ScheduleTimeFormat>false</ScheduleTimeFormat>"
                + "<ScheduleStartTimeInfo><TimeHourValue>9</TimeHourValue><TimeMinuteValue>0</TimeMinuteValue><TimeMidDateValue>false</TimeMidDateValue></ScheduleStartTimeInfo>"
                + "<ScheduleEndTimeInfo><TimeHourValue>%s</TimeHourValue><TimeMinuteValue>%s</TimeMinuteValue><TimeMidDateValue>false</TimeMidDateValue></ScheduleEndTimeInfo></ScheduleInfo>";
        // 23:30 is sent as 11:30 with TimeMidDateValue true, which marks the PM half; the midnight
        // end is 12:00 with false.
        String sunday = "<ScheduleInfo><ScheduleDate>7</ScheduleDate><ScheduleAllDay>false</ScheduleAllDay><ScheduleTimeFormat>false</ScheduleTimeFormat>"
                + "<ScheduleStartTimeInfo><TimeHourValue>11</TimeHourValue><TimeMinuteValue>30</TimeMinuteValue><TimeMidDateValue>true</TimeMidDateValue></ScheduleStartTimeInfo>"
                + "<ScheduleEndTimeInfo><TimeHourValue>12</TimeHourValue><TimeMinuteValue>0</TimeMinuteValue><TimeMidDateValue>false</TimeMidDateValue></ScheduleEndTimeInfo></ScheduleInfo>";
        Start.until(() -> plug().schedules().equals("<ScheduleInfoLists><ScheduleName>Workday</ScheduleName>"
                + String.format(monday, 10, 0) + sunday + "</ScheduleInfoLists>{1=Workday, 2=Workday, 3=Workday}"), 10000);

        // No switch click here: the reopened screen starts on the advanced tab by itself.
        screen = open();
        ListView list = screen.findViewById(R.id.schedule_list_view);
        assertEquals("Workday", MainActivityTest.text(list.getChildAt(0), R.id.cell_device_schedule_name));
        assertTrue(checked(list));
        list.performItemClick(list.getChildAt(0), 0, 0);
        advanced = editor(ScheduleAdvancedActivity.class, started);
        // The editor receives the week as JSON in its intent. Entry 0 is Sunday and entry 1 is
        // Monday, as the two checks below show.
        JSONArray week = new JSONArray(started[0].getStringExtra(ScheduleAdvancedActivity.SCHEDULE_INTENT_DATA_KEY));
        assertEquals("[{\"startTime\":\"23:30\",\"endTime\":\"00:00\"}]", week.getJSONObject(0).getJSONArray("scheduleArray").toString());
        assertEquals("[{\"startTime\":\"09:00\",\"endTime\":\"10:00\"}]", week.getJSONObject(1).getJSONArray("scheduleArray").toString());
        grid = advanced.findViewById(R.id.activity_device_schedule_advanced_grid);
        // Tapping Monday's 09:30 cell again takes that slot off, shortening the interval to 9:00
        // to 9:30.
        grid.performItemClick(null, 20 * 8 + 2, 0);
        save(advanced, started[0]);
        Start.until(() -> plug().schedules().contains(String.format(monday, 9, 30) + sunday), 10000);

        // The list belongs to the reopened screen, whose first row is the Workday schedule.
        swipeDeleteFirst(list);
        Start.until(() -> plug().schedules().equals("{}"), 10000);
        assertFalse(shown(screen).contains("Workday"));
    }
}
