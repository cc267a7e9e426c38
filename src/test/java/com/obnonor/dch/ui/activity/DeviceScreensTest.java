package com.obnonor.dch.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.Start;
import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.ui.adapter.DeviceDetailAdapter;
import com.obnonor.dch.ui.config.DeviceImageConfig;
import com.obnonor.dch.ui.config.activity.PagerDialogActivity;
import com.yalantis.pulltorefresh.library.PullToRefreshView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;

import standin.CloudStandIn;
import standin.HnapDeviceStandIn;
import standin.Hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.obnonor.dch.ui.activity.MainActivityTest.texts;
import static org.robolectric.Shadows.shadowOf;

/** The screens a device's detail rows open, against the demo devices. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceScreensTest {
    /** The screens on top of each other, as the phone keeps them; the top one is resumed. */
    private static final Deque<ActivityController<? extends Activity>> sStack = new ArrayDeque<>();

    /** Signs in as the demo user, opens the home screen and waits until every HNAP device is READY. */
    static MainActivity home() throws Exception {
        sStack.clear();
        Activity signIn = Start.launch();
        ((EditText) signIn.findViewById(R.id.signin_email)).setText(CloudStandIn.DEMO_EMAIL);
        ((EditText) signIn.findViewById(R.id.signin_pwd)).setText(CloudStandIn.DEMO_PASSWORD);
        signIn.findViewById(R.id.signin_confirm).performClick();
        MainActivity main = next(MainActivity.class);
        Start.until(() -> {
            List<MDDevice> all = MDManager.getInstance().getDeviceListCopy();
            for (MDDevice d : all)
                if (Hosts.device(d.getDeviceID()) != null && d.status() != MDDevice.Status.READY)
                    return false;
            return !all.isEmpty();
        }, 30000);
        return main;
    }

    static MDBaseDevice device(String did, int vm) {
        for (MDDevice d : MDManager.getInstance().getDeviceListCopy())
            if (d.getDeviceID().equals(did))
                return vm < 0 ? d : d.getDevice(vm);
        throw new AssertionError("no device " + did);
    }

    static Activity top() {
        return sStack.peek().get();
    }

    /**
     * Shows the next activity the app started, of that class: the screen below pauses and stops
     * (and is destroyed if it finished).
     */
    static <T extends Activity> T next(Class<T> cls) throws Exception {
        Intent found = Start.next(cls, 10000);
        ActivityController<? extends Activity> below = sStack.peek();
        if (below != null)
            below.pause();
        ActivityController<T> c = Robolectric.buildActivity(cls, found).setup();
        if (below != null && below.stop().get().isFinishing())
            sStack.pop().destroy();
        sStack.push(c);
        return c.get();
    }

    /** The top screen has finished: it is destroyed and the one below comes back. */
    static Activity back() {
        assertTrue(top().isFinishing());
        sStack.pop().pause().stop().destroy();
        return sStack.peek().restart().resume().get();
    }

    /**
     * Opens the device's detail screen (as its list row does), waits until it has read the values
     * of its rows (and the limit and meter settings the rows open), then taps the row of that action.
     */
    static <T extends Activity> T openRow(MDBaseDevice d, String action, Class<T> cls) throws Exception {
        DeviceDetailActivity.go(top(), d);
        DeviceDetailActivity detail = next(DeviceDetailActivity.class);
        DeviceDetailAdapter a = (DeviceDetailAdapter) ((ExpandableListView) detail.findViewById(R.id.device_detail_list)).getExpandableListAdapter();
        List<String> read = new ArrayList<>(List.of("TemperatureSensorLimit", "PowerMeterSettings"));
        for (int i = 0; i < a.getGroupCount(); i++)
            read.add(a.getGroup(i).name());
        Start.until(() -> read.stream().allMatch(n -> d.getAction(n) == null || d.getAction(n).getCached() != null), 10000);
        tapRow(detail, action);
        return next(cls);
    }

    static void tapRow(DeviceDetailActivity detail, String action) {
        ExpandableListView rows = detail.findViewById(R.id.device_detail_list);
        DeviceDetailAdapter a = (DeviceDetailAdapter) rows.getExpandableListAdapter();
        for (int i = 0; i < a.getGroupCount(); i++)
            if (a.getGroup(i).name().equals(action)) {
                rows.performItemClick(null, rows.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i)), i);
                return;
            }
        throw new AssertionError("no row " + action);
    }

    /** The log rows shown: "date time status[ sub]". */
    static List<String> logRows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(String.join(" ", texts(list.getChildAt(i))).trim());
        return rows;
    }

    /** The rows a log of the stand-in device should give, newest first. */
    static List<String> expectedRows(HnapDeviceStandIn dev, int module, String hnap, Function<Map<String, String>, String> status) {
        SimpleDateFormat date = new SimpleDateFormat("MMM. d, yyyy hh:mm a", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        List<String> rows = new ArrayList<>();
        for (Map<String, String> e : dev.logs(module, hnap))
            if (status.apply(e) != null)
                rows.add(date.format(new Date(Long.parseLong(e.get("TimeStamp")) * 1000)) + " " + status.apply(e));
        return rows;
    }

    /** A finger pulling the screen's list down from its top (pull-to-refresh). */
    static void pull(Activity a) {
        View v = a.findViewById(R.id.refresh_view);
        move(v, MotionEvent.ACTION_DOWN, 100, 20);
        for (int i = 1; i <= 10; i++)
            move(v, MotionEvent.ACTION_MOVE, 100, 20 + i * (v.getHeight() - 40) / 10f);
        move(v, MotionEvent.ACTION_UP, 100, v.getHeight() - 20);
    }

    /**
     * Each detector's log screen from its row shows the device's entries as the code reads
     * them (water only IsWater, sound by Type, lock by LockAction and whom, contact open/closed);
     * pull-to-refresh and the 60-second poll fetch new entries; "clear" empties the device's log.
     */
    @Test
    public void detectionLogs() throws Exception {
        home();
        HnapDeviceStandIn motion = Hosts.device("demo-motion"), gateway = Hosts.device("demo-gateway");
        DetectionLogActivity log = openRow(device("demo-motion", -1), "MotionDetectorLogs", DetectionLogActivity.class);
        ListView list = log.findViewById(R.id.listview_logs);
        String detected = log.getString(R.string.detected);
        Start.until(() -> logRows(list).equals(expectedRows(motion, 1, "MotionDetectorLogs", e -> detected)), 10000);
        motion.detect(1);
        pull(log);
        Start.until(() -> logRows(list).size() == 4 && logRows(list).equals(expectedRows(motion, 1, "MotionDetectorLogs", e -> detected)), 10000);
        motion.detect(1);
        Start.until(() -> logRows(list).size() == 5, 75000);
        assertEquals(expectedRows(motion, 1, "MotionDetectorLogs", e -> detected), logRows(list));
        shadowOf(log).clickMenuItem(R.id.action_clear);
        Start.until(() -> motion.logs(1, "MotionDetectorLogs").isEmpty() && list.getChildCount() == 0, 10000);
        backTo(MainActivity.class);

        Object[][] kinds = {
            {"demo-water", -1, "WaterDetectorLogs", Hosts.device("demo-water"), 1, "WaterDetectorLogs",
                (Function<Map<String, String>, String>) e -> e.get("IsWater").equals("true") ? detected : null},
            {"demo-sound", -1, "SoundDetectorLogs", Hosts.device("demo-sound"), 1, "SoundDetectorLogs",
                (Function<Map<String, String>, String>) e -> log.getString(Map.of("Threshold", R.string.threshold, "T3", R.string.smoke_alarm,
                        "T4", R.string.co_alarm, "GlassBreaking", R.string.glass_breaking).get(e.get("Type")))},
            {"demo-gateway", 5, "SmartLockLogs", gateway, 9, "SmartLockLogs",
                (Function<Map<String, String>, String>) e -> e.get("LockAction").equals("6") ? "Locked By app" : "Unlocked " + e.get("LockActionWhom")},
            {"demo-gateway", 1, "ContactSensorState", gateway, 2, "ContactSensorLogs",
                (Function<Map<String, String>, String>) e -> log.getString(e.get("ContactState").equals("true") ? R.string.close : R.string.open)},
            {"demo-gateway", 2, "SmokeDetectorLogs", gateway, 4, "SmokeDetectorLogs", (Function<Map<String, String>, String>) e -> detected}};
        for (Object[] k : kinds) {
            ListView rows = openRow(device((String) k[0], (Integer) k[1]), (String) k[2], DetectionLogActivity.class).findViewById(R.id.listview_logs);
            @SuppressWarnings("unchecked")
            List<String> expected = expectedRows((HnapDeviceStandIn) k[3], (Integer) k[4], (String) k[5], (Function<Map<String, String>, String>) k[6]);
            Start.until(() -> logRows(rows).equals(expected), 10000);
            assertTrue(!expected.isEmpty());
            backTo(MainActivity.class);
        }
    }

    /** Leaves screens (as the back key would) until one of that class is on top. */
    static void backTo(Class<? extends Activity> cls) {
        while (!cls.isInstance(top())) {
            top().finish();
            back();
        }
    }

    static void move(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** The phone's time passing on the main thread (animations run). */
    static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The plug's Thermal row opens the overheat screen with the device's temperature and
     * limit; °F shows both converted; the limit tag dragged to 62 °C is set on the device on
     * leaving, and the unit chosen is what the detail screen then shows.
     */
    @Test
    public void overheatLimitAndUnit() throws Exception {
        Hosts.start();
        HnapDeviceStandIn plug = Hosts.device("demo-plug");
        plug.setValue(3, "CurrentTemperature", "CurrentTemperature", "31");
        plug.setValue(3, "TemperatureSettings", "LimitTemperature", "55");
        home();
        DeviceOverheatActivity overheat = openRow(device("demo-plug", -1), "TemperatureSensorCurrent", DeviceOverheatActivity.class);
        overheat.onWindowFocusChanged(true);
        idleFor(1100);
        assertEquals(List.of("31", "55", "°C", "°C"), List.of(text(overheat, R.id.text_current_temperature),
                text(overheat, R.id.text_limit_temperature), text(overheat, R.id.text_current_unit), text(overheat, R.id.text_limit_unit)));
        overheat.findViewById(R.id.radio_fahrenheit).performClick();
        idleFor(1100);
        assertEquals(List.of("87", "131", "°F"), List.of(text(overheat, R.id.text_current_temperature),
                text(overheat, R.id.text_limit_temperature), text(overheat, R.id.text_limit_unit)));

        View thermometer = overheat.findViewById(R.id.overheat_thermometer_view);
        View tag = overheat.findViewById(R.id.layout_limit_tag);
        float unit = overheat.findViewById(R.id.view_calibration).getHeight() / 90f, x = tag.getX() + tag.getWidth() / 2f;
        float from = tag.getY() + tag.getHeight() / 2f, to = unit * (90 - 62 + 0.5f) + tag.getHeight() / 2;
        move(thermometer, MotionEvent.ACTION_DOWN, x, from);
        for (int i = 1; i <= 20; i++)
            move(thermometer, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 20);
        move(thermometer, MotionEvent.ACTION_UP, x, to);
        assertEquals("143", text(overheat, R.id.text_limit_temperature));
        overheat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Start.until(() -> "62".equals(plug.value(3, "TemperatureSettings", "LimitTemperature")), 10000);
        Activity detail = back();
        Start.until(() -> texts(detail.findViewById(R.id.device_detail_list)).containsAll(List.of("87", "°F")), 10000);
    }

    /** The names the user-code grid shows, "Add" for its footer cell. */
    static List<String> cells(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 2; i < grid.getChildCount(); i++)
            names.add(String.join("", texts(grid.getChildAt(i))));
        return names;
    }

    static void tapCell(GridView grid, String name) {
        int i = cells(grid).indexOf(name) + 2;
        grid.performItemClick(grid.getChildAt(i), grid.getFirstVisiblePosition() + i, 0);
    }

    /** Types into the edit screen; returns whether Done is enabled then. */
    static boolean type(Activity edit, String name, String code, String again) {
        ((TextView) edit.findViewById(R.id.user_code_name)).setText(name);
        ((TextView) edit.findViewById(R.id.user_code_code)).setText(code);
        ((TextView) edit.findViewById(R.id.user_code_confirmation)).setText(again);
        return edit.findViewById(R.id.user_code_done).isEnabled();
    }

    /** Done (or delete), then the screen's read-back of the list ten seconds later. */
    static AccessManagementActivity confirm() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        idleFor(10000);
        return next(AccessManagementActivity.class);
    }

    /**
     * The lock's user codes from its row (newest first), a code added in the first free
     * slot, one renamed with a new code, one deleted; each change is confirmed by reading the
     * list back, then the list screen shows the lock's codes.
     */
    @Test
    public void lockUserCodes() throws Exception {
        home();
        AccessManagementActivity codes = openRow(device("demo-gateway", 5), "SmartLockUserCodeList", AccessManagementActivity.class);
        GridView grid = codes.findViewById(R.id.grid_user_code_view);
        assertEquals(List.of("Sam", "Kim", "Add"), cells(grid));

        tapCell(grid, "Add");
        AccessManagementEditActivity edit = next(AccessManagementEditActivity.class);
        assertTrue(codes.isFinishing());
        assertTrue(type(edit, "Alex", "2468", "2468"));
        edit.findViewById(R.id.user_code_done).performClick();
        grid = confirm().findViewById(R.id.grid_user_code_view);
        assertTrue(edit.isFinishing());
        assertEquals(List.of("Alex", "Sam", "Kim", "Add"), cells(grid));

        tapCell(grid, "Kim");
        edit = next(AccessManagementEditActivity.class);
        assertEquals("Kim", text(edit, R.id.user_code_name));
        type(edit, "Kimberly", "13579", "13579");
        edit.findViewById(R.id.user_code_done).performClick();
        grid = confirm().findViewById(R.id.grid_user_code_view);
        assertEquals(List.of("Kimberly", "Alex", "Sam", "Add"), cells(grid));

        tapCell(grid, "Sam");
        edit = next(AccessManagementEditActivity.class);
        edit.findViewById(R.id.user_code_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        grid = confirm().findViewById(R.id.grid_user_code_view);
        assertEquals(List.of("Kimberly", "Alex", "Add"), cells(grid));
    }

    /** Taps the button of the info row titled so. */
    static void tapInfoButton(Activity info, String title) {
        ListView rows = info.findViewById(R.id.deviceInfoList);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (texts(rows.getChildAt(i)).get(0).equals(title)) {
                rows.getChildAt(i).findViewById(R.id.info_item_button).performClick();
                return;
            }
        throw new AssertionError("no info row " + title);
    }

    /** The shown dialog's positive button. */
    static void yes() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A device's Info row shows the device's facts; the firmware upgrade (two dialogs) goes
     * to the cloud and returns to the list; a factory reset reboots the device, which leaves the
     * list; the lock's Reset puts the gateway into exclusion mode and shows its reset steps. The
     * Wi-Fi password row reads the radio, then its key, and Change sets a new key.
     */
    @Test
    public void deviceInfoFirmwareResetUnpair() throws Exception {
        home();
        JSONObject plug = Hosts.cloud().getDevice("demo-plug");
        DeviceInfoActivity info = openRow(device("demo-plug", -1), "Info", DeviceInfoActivity.class);
        HnapDeviceStandIn plugDevice = Hosts.device("demo-plug");
        ListView infoRows = info.findViewById(R.id.deviceInfoList);
        Start.until(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return texts(infoRows).contains(plugDevice.getWifiKey());
        }, 10000);
        assertEquals(List.of("Product", plug.getString("model"), "Firmware version", plug.getJSONObject("firmware").getString("version"),
                "New firmware available", "MAC address", plug.getString("mac"), "Time zone", plug.getString("timezone"),
                "Wi-Fi password", plugDevice.getWifiKey(), "Change", "Factory reset", "Reset"), texts(infoRows));
        tapInfoButton(info, "Wi-Fi password");
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("upstairs-2468");
        yes();
        Start.until(() -> "upstairs-2468".equals(plugDevice.getWifiKey()), 10000);
        try {
            tapInfoButton(info, "Firmware version");
            yes();
            yes();
            next(MainActivity.class);
            assertEquals(MDBaseDevice.Firmware.State.DOWNLOADING.val, Hosts.cloud().getDevice("demo-plug").getJSONObject("firmware").getInt("upgrade_status"));
        } finally {
            Hosts.cloud().putDevice(CloudStandIn.DEMO_EMAIL, plug);
        }

        HnapDeviceStandIn basic = Hosts.device("demo-plug-basic");
        tapInfoButton(openRow(device("demo-plug-basic", -1), "Info", DeviceInfoActivity.class), "Factory reset");
        yes();
        MainActivity main = next(MainActivity.class);
        assertTrue(!basic.isRegistered());
        assertTrue(MDManager.getInstance().getDeviceListCopy().stream().noneMatch(d -> d.getDeviceID().equals("demo-plug-basic")));
        // A pull to refresh: the reset plug is no longer the account's and stays off the list.
        PullToRefreshView pull = MainActivityTest.page(main).findViewById(R.id.refresh_view);
        MainActivityTest.touch(pull, MotionEvent.ACTION_DOWN, 100, 20);
        MainActivityTest.touch(pull, MotionEvent.ACTION_MOVE, 100, 320);
        MainActivityTest.touch(pull, MotionEvent.ACTION_MOVE, 100, 620);
        MainActivityTest.touch(pull, MotionEvent.ACTION_UP, 100, 620);
        assertTrue(pull.isRefreshing());
        Start.until(() -> !pull.isRefreshing(), 10000);
        assertTrue(MDManager.getInstance().getDeviceListCopy().stream().noneMatch(d -> d.getDeviceID().equals("demo-plug-basic")));

        info = openRow(device("demo-gateway", 5), "Info", DeviceInfoActivity.class);
        assertEquals(List.of("Product", "Yale Door Lock", "Node ID", "5", "Reset", "Reset"), texts(info.findViewById(R.id.deviceInfoList)));
        tapInfoButton(info, "Reset");
        Start.until(Hosts.device("demo-gateway")::isExcluding, 10000);
        next(PagerDialogActivity.class);
        // Turned, the steps come back with their text.
        Activity pages = sStack.peek().recreate().get();
        assertFalse(texts(pages.findViewById(R.id.pager_fragment_description)).get(0).isEmpty());
        List<String> buttons = new ArrayList<>();
        while (!pages.isFinishing()) {
            buttons.add(text(pages, R.id.pager_dialog_btn));
            pages.findViewById(R.id.pager_dialog_btn).performClick();
            idleFor(500);
        }
        assertEquals(List.of("Next", "Next", "Done"), buttons);
        next(MainActivity.class);
        // Restored after the process was killed, the steps have lost their listener; Done still closes them.
        ReflectionHelpers.setStaticField(PagerDialogActivity.class, "sListener", null);
        pages = Robolectric.buildActivity(PagerDialogActivity.class, pages.getIntent()).setup().get();
        for (int i = 0; i < 3; i++, idleFor(500))
            pages.findViewById(R.id.pager_dialog_btn).performClick();
        assertTrue(pages.isFinishing());
    }

    /**
     * The gateway's own screen (from the list) renames it (cloud and device) and takes an
     * icon from SelectIconActivity; a camera's Factory reset removes it from the account.
     */
    @Test
    public void gatewayRenameIconAndCameraRemove() throws Exception {
        MainActivity main = home();
        main.goDevice(device("demo-gateway", -1));
        DeviceInfoActivity info = next(DeviceInfoActivity.class);
        assertEquals("Z-Wave Hub", text(info, R.id.icon_title_edit_text));
        info.findViewById(R.id.button_photo).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        SelectIconActivity icons = Robolectric.buildActivity(SelectIconActivity.class, pick).setup().get();
        GridView grid = icons.findViewById(R.id.grid_icon_view);
        grid.performItemClick(grid.getChildAt(4), 4, 0);
        shadowOf(info).receiveResult(pick, shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());
        String icon = String.valueOf(DeviceImageConfig.DeviceIcon.values()[4].getId());
        Start.until(() -> icon.equals(Hosts.cloud().getDevice("demo-gateway").optJSONObject("image").optString("value")), 10000);
        ((TextView) info.findViewById(R.id.icon_title_edit_text)).setText("Hub Upstairs");
        info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(info.isFinishing());
        Start.until(() -> "Hub Upstairs".equals(Hosts.device("demo-gateway").getDeviceName()), 10000);
        assertEquals("Hub Upstairs", Hosts.cloud().getDevice("demo-gateway").getString("nickname"));
        back();

        tapInfoButton(openRow(device("demo-cam-935", -1), "Info", DeviceInfoActivity.class), "Factory reset");
        yes();
        next(MainActivity.class);
        assertTrue(Hosts.cloud().getDevice("demo-cam-935") == null);
        assertTrue(MDManager.getInstance().getDeviceListCopy().stream().noneMatch(d -> d.getDeviceID().equals("demo-cam-935")));
    }

    /**
     * The debug screens from their intents: the raw action list of the gateway's lock (a tap
     * reads the action from the device) and the LockView in each state its buttons set.
     */
    @Test
    public void debugScreens() throws Exception {
        home();
        MDDevice gateway = (MDDevice) device("demo-gateway", -1);
        MDBaseDevice lock = device("demo-gateway", 5);
        Intent intent = new Intent(top(), DeviceDetailsActivityTest.class)
                .putExtra(DeviceDetailsActivityTest.EXTRA_DEVICE_INDEX, MDManager.getInstance().getDeviceList().indexOf(gateway))
                .putExtra(DeviceDetailsActivityTest.EXTRA_VIRTUAL_DEVICE_INDEX, gateway.getDevices().indexOf(lock));
        Activity actions = Robolectric.buildActivity(DeviceDetailsActivityTest.class, intent).setup().get();
        assertEquals("Front Door Lock", text(actions, R.id.device_title));
        ListView list = actions.findViewById(R.id.action_list);
        List<String> names = new ArrayList<>();
        for (MDAction a : lock.getActions())
            names.add(a.getName());
        assertEquals(names, texts(list));
        Hosts.device("demo-gateway").setValue(9, "LockMechanism", "LockState", "Unsecured");
        int row = names.indexOf("SmartLockState");
        list.performItemClick(list.getChildAt(row), row, row);
        Start.until(() -> "Unsecured".equals(lock.getAction("SmartLockState").getCached()), 10000);

        Activity test = Robolectric.buildActivity(TestLockViewActivity.class).setup().get();
        android.widget.SeekBar bar = test.findViewById(R.id.lock_view_seek_bar);
        TextView label = test.findViewById(R.id.lock_view_text_locked_or_not);
        test.findViewById(R.id.btn_unlocked).performClick();
        assertEquals(List.of(100, "Unlocked"), List.of(bar.getProgress(), label.getText().toString()));
        test.findViewById(R.id.btn_jammed).performClick();
        assertEquals(List.of(50, View.INVISIBLE), List.of(bar.getProgress(), label.getVisibility()));
        test.findViewById(R.id.btn_locked).performClick();
        assertEquals(List.of(0, "Locked"), List.of(bar.getProgress(), label.getText().toString()));
    }

    /** The message of the dialog showing now, or null. */
    static String alert() {
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
    }

    /**
     * Error paths: a log the device does not clear, a limit out of 0..80, user codes the screen
     * refuses (confirmation, length) or the lock refuses (read back unchanged), a refused reset;
     * a temperature without a limit toggles the °C/°F preference instead.
     */
    @Test
    public void errorPaths() throws Exception {
        Hosts.start();
        HnapDeviceStandIn plug = Hosts.device("demo-plug"), sound = Hosts.device("demo-sound"), siren = Hosts.device("demo-siren");
        plug.setValue(3, "TemperatureSettings", "LimitTemperature", "95");
        home();
        String tryAgain = top().getString(R.string.please_try_again);

        sound.refuse("CleanSoundDetectorLogs");
        DetectionLogActivity log = openRow(device("demo-sound", -1), "SoundDetectorLogs", DetectionLogActivity.class);
        shadowOf(log).clickMenuItem(R.id.action_clear);
        Start.until(() -> tryAgain.equals(alert()), 10000);
        assertEquals(3, sound.logs(1, "SoundDetectorLogs").size());
        backTo(MainActivity.class);

        DeviceOverheatActivity overheat = openRow(device("demo-plug", -1), "TemperatureSensorCurrent", DeviceOverheatActivity.class);
        overheat.onWindowFocusChanged(true);
        idleFor(1100);
        assertEquals("80", text(overheat, R.id.text_limit_temperature));
        overheat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Start.until(() -> "80".equals(plug.value(3, "TemperatureSettings", "LimitTemperature")), 10000);
        backTo(MainActivity.class);

        boolean fahrenheit = top().getSharedPreferences(DeviceOverheatActivity.KEY_TERMOMETER_PREFERENCE, 0)
                .getBoolean(DeviceOverheatActivity.KEY_UNIT_PREFERENCE, false);
        DeviceDetailActivity.go(top(), device("demo-gateway", 1));
        DeviceDetailActivity detail = next(DeviceDetailActivity.class);
        tapRow(detail, "TemperatureSensorCurrent");
        assertEquals(!fahrenheit, top().getSharedPreferences(DeviceOverheatActivity.KEY_TERMOMETER_PREFERENCE, 0)
                .getBoolean(DeviceOverheatActivity.KEY_UNIT_PREFERENCE, false));
        Start.until(() -> texts(detail.findViewById(R.id.device_detail_list)).contains(fahrenheit ? "°C" : "°F"), 5000);
        backTo(MainActivity.class);

        GridView grid = openRow(device("demo-gateway", 5), "SmartLockUserCodeList", AccessManagementActivity.class).findViewById(R.id.grid_user_code_view);
        tapCell(grid, "Add");
        AccessManagementEditActivity edit = next(AccessManagementEditActivity.class);
        assertTrue(!type(edit, "Robin", "2468", "2469"));
        assertTrue(!type(edit, "Robin", "246", "246"));
        assertTrue(!type(edit, "", "2468", "2468"));
        assertTrue(type(edit, "Robin", "123456789", "123456789"));
        edit.findViewById(R.id.user_code_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        idleFor(10000);
        Start.until(() -> tryAgain.equals(alert()), 10000);
        assertTrue(!edit.isFinishing());
        backTo(MainActivity.class);

        siren.refuse("SetFactoryDefault");
        tapInfoButton(openRow(device("demo-siren", -1), "Info", DeviceInfoActivity.class), "Factory reset");
        yes();
        Start.until(() -> tryAgain.equals(alert()), 10000);
        assertTrue(siren.isRegistered() && MDManager.getInstance().getDeviceListCopy().contains(device("demo-siren", -1)));
    }
}
