/*
 * Robolectric tests that sign in to the demo account, wait until every device that Hosts serves is
 * READY, then check each device's detail rows and drive the plug, siren, sound-test and
 * name/icon/photo screens. Results are confirmed by reading values back from the device and cloud
 * objects held by Hosts. sHome holds the MainActivity built by deviceList, and settle draws it, so
 * deviceList runs before anything that settles. Activities are built by hand from the intents the
 * app starts, and results are handed back with receiveResult. Shared steps come from
 * MainActivityTest (next, texts), AccountTest and GroupTest.
 */
package com.obnonor.dch.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.Start;
import com.obnonor.dch.StartTest;
import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDEvent;
import com.obnonor.dch.device.MDHnapMapping;
import com.obnonor.dch.device.MDVirtualDevice;
import com.obnonor.dch.ui.JazzyViewPager;
import com.obnonor.dch.ui.adapter.DeviceDetailAdapter;
import com.obnonor.dch.ui.adapter.MainAdapter;
import com.obnonor.dch.ui.config.BGImageConfig;
import com.obnonor.dch.ui.config.DeviceImageConfig;
import com.obnonor.dch.ui.view.CircleButtonLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.HnapDeviceStandIn;
import standin.Hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.obnonor.dch.ui.activity.MainActivityTest.next;
import static com.obnonor.dch.ui.activity.MainActivityTest.texts;
import static org.robolectric.Shadows.shadowOf;
import static standin.CloudStandIn.DEMO_EMAIL;
import static standin.CloudStandIn.DEMO_PASSWORD;

/** The demo account's devices over HNAP (through the cloud relay), their list and detail screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceDetailTest {

    /**
     * Null until deviceList runs; settle reads it on every call.
     */
    private static Activity sHome;

    /** Signs in (fresh process), opens the device page and waits until every HNAP device is READY. */
    private static ExpandableListView deviceList() throws Exception {
        // Hosts are started before the sign-in screen launches, so the app's first requests reach
        // them.
        Hosts.start();
        Activity signIn = StartTest.launch();
        ((TextView) signIn.findViewById(R.id.signin_email)).setText(DEMO_EMAIL);
        ((TextView) signIn.findViewById(R.id.signin_pwd)).setText(DEMO_PASSWORD);
        signIn.findViewById(R.id.signin_confirm).performClick();
        // next from MainActivityTest takes the started MainActivity intent, and the activity is
        // built and set up from it.
        sHome = Robolectric.buildActivity(MainActivity.class, next(MainActivity.class)).setup().get();
        Start.until(() -> device("demo-plug") != null, 10000);
        settle();
        JazzyViewPager pager = sHome.findViewById(R.id.jazzy_pager);
        ((MainAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView().findViewById(R.id.img_actionbar_right).performClick();
        settle();
        // Only devices that Hosts serves must be READY; others in the account are ignored. The
        // limit is 30000.
        Start.until(() -> {
            for (MDDevice d : MDManager.getInstance().getDeviceListCopy())
                if (Hosts.device(d.getDeviceID()) != null && d.status() != MDDevice.Status.READY)
                    return false;
            return true;
        }, 30000);
        settle();
        // The list is read from the pager's current page after the scroll, not from the page shown
        // at sign-in.
        return ((MainAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView().findViewById(R.id.list);
    }

    /** Half a second of the phone's time, the home screen drawn each frame (ends page scrolls). */
    private static void settle() {
        // Thirty frames of 17 ms, 510 ms in all; each frame draws the whole window into a 1x1
        // bitmap so that work done during drawing, such as ending page scrolls, moves on.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            sHome.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
    }

    /**
     * Returns null when no listed device has that ID.
     */
    public static MDDevice device(String did) {
        for (MDDevice d : MDManager.getInstance().getDeviceListCopy())
            if (d.getDeviceID().equals(did))
                return d;
        return null;
    }

    /** The shown row of the list holding the text. */
    static View row(ListView list, String text) {
        // Only rows currently laid out as children are searched, so a row scrolled off screen
        // gives the AssertionError.
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    /** Taps the device's row and opens the detail screen it starts. */
    private static DeviceDetailActivity open(ExpandableListView list, String did) throws Exception {
        // The row is found by the device's display name, not its ID.
        tap(list, row(list, device(did).getDisplayName()));
        DeviceDetailActivity detail = Robolectric.buildActivity(DeviceDetailActivity.class,
                next(DeviceDetailActivity.class)).setup().get();
        Start.until(() -> true, 10);
        return detail;
    }

    /**
     * Builds a fresh DeviceDetailAdapter for the device and lists each group's enum name in order,
     * the same rows the detail screen would show.
     */
    private static List<String> rows(MDBaseDevice d) {
        DeviceDetailAdapter a = new DeviceDetailAdapter(RuntimeEnvironment.getApplication(), d);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < a.getGroupCount(); i++)
            rows.add(a.getGroup(i).name());
        return rows;
    }

    private static View detailRow(Activity detail, String title) {
        return row(detail.findViewById(R.id.device_detail_list), title);
    }

    private static void tap(ListView list, View row) {
        // Position comes from the row's view; the id passed is 0.
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    /**
     * The row shows on when the power button's node_operation image was created from btn_power_on.
     */
    private static boolean showsOn(View row) {
        ImageView op = row.findViewById(R.id.power_button).findViewById(R.id.node_operation);
        return shadowOf(op.getDrawable()).getCreatedFromResId() == R.drawable.btn_power_on;
    }

    /**
     * Each HNAP device of the account is prepared through the relay's requestProxy
     * (GetMultipleHNAPs with GetModuleSOAPActions), reaches READY, and its modules' actions give
     * the detail rows; the gateway's Z-Wave modules land on its virtual devices. The device lists
     * (ModuleList, VirtualDeviceList, EventSupportList, ActionSupportList) read back as the code
     * expects.
     */
    @Test
    public void eachDeviceReachesReadyWithItsControls() throws Exception {
        deviceList();
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("demo-plug", "[SocketToggle, PowerMeterLevel, TemperatureSensorCurrent, Schedule, Info]");
        expected.put("demo-plug-basic", "[SocketToggle, Schedule, Info]");
        expected.put("demo-motion", "[MotionDetectorToggle, MotionDetectorLogs, MotionDetectorSensitivity, Schedule, Info]");
        expected.put("demo-water", "[WaterDetectorLogs, Info]");
        expected.put("demo-sound", "[SoundDetectorLogs, SoundDetectionTest, Info]");
        expected.put("demo-siren", "[SirenAlarmIsPlaying, SirenAlarmSelectedSound, SirenAlarmVolume, SirenAlarmDuration, Info]");
        expected.put("demo-gateway", "[Info]");
        expected.put("Front Door", "[ContactSensorToggle, ContactSensorState, TemperatureSensorCurrent, BateryLevel, Schedule, Info]");
        expected.put("Smoke Alarm", "[SmokeDetectorLogs, BateryLevel, Info]");
        expected.put("Garage Sensor", "[MotionDetectorToggle, MotionDetectorLogs, MotionDetectorSensitivity, LightSensorIllumination, TemperatureSensorCurrent, BateryLevel, Schedule, Info]");
        expected.put("Z-Wave Siren", "[SirenAlarmIsPlaying, SirenAlarmSelectedSound, SirenAlarmDuration, Info]");
        expected.put("Front Door Lock", "[SmartLockState, SmartLockLogs, SmartLockUserCodeList, SmartLockAutoLock, SmartLockAudioFeedback, BateryLevel, Info]");
        expected.put("demo-meter", "[PowerMeterLevel, BateryLevel, Info]");
        Map<String, String> seen = new LinkedHashMap<>();
        for (MDDevice d : MDManager.getInstance().getDeviceListCopy()) {
            // Devices that Hosts does not serve are left out of the comparison.
            if (Hosts.device(d.getDeviceID()) == null)
                continue;
            seen.put(d.getDeviceID(), rows(d).toString());
            // Virtual devices are keyed by display name, so the gateway's Z-Wave devices appear
            // under names such as Front Door.
            for (MDVirtualDevice vd : d.getDevices())
                seen.put(vd.getDisplayName(), rows(vd).toString());
        }
        assertEquals(expected, seen);
        // Offline and back: a device that was READY returns to READY without preparing again.
        MDDevice plug = device("demo-plug");
        // Going offline and back must return READY at once, with no new preparing step in between.
        plug.setOnline(false);
        assertEquals(MDDevice.Status.OFFLINE, plug.status());
        plug.setOnline(true);
        assertEquals(MDDevice.Status.READY, plug.status());

        MDDevice gateway = device("demo-gateway");
        MDHnapMapping mapping = MDManager.getInstance().getHnapMapping();
        List<MDAction> lists = new ArrayList<>();
        // Each of the four list actions is fetched with get(null); the wait passes once all four
        // have cached values.
        for (String name : new String[] {"ModuleList", "VirtualDeviceList", "EventSupportList", "ActionSupportList"}) {
            MDAction a = mapping.getDeviceAction(gateway, name);
            a.get(null);
            lists.add(a);
        }
        Start.until(() -> lists.stream().allMatch(a -> a.getCached() != null), 10000);
        // The gateway must end up with five virtual devices, the fifth holding a single module.
        Start.until(() -> gateway.getDevices().size() == 5 && gateway.getDevice(5).getModules().size() == 1, 10000);
        // Nine modules in all, and module 9 is the lock.
        assertEquals(9, gateway.numModules());
        assertEquals("Lock", gateway.getModule(9).getType());
        assertEquals("Front Door Lock", gateway.getDevice(5).getDisplayName());
        List<String> events = new ArrayList<>();
        // Module 2's cached event list, read with true, must give the contact sensor's open and
        // close events in that order.
        for (MDEvent e : gateway.getCachedEventList(2, true))
            events.add(e.id);
        assertEquals(List.of("contact_opened", "contact_closed"), events);
        assertEquals("lock_lock", gateway.getCachedEventList(9, false).get(0).id);
    }

    /**
     * The list's power button and the detail screen's switch the plug; the device's state
     * read back shows on both.
     */
    @Test
    public void plugSwitchesFromListAndDetail() throws Exception {
        Hosts.start();
        HnapDeviceStandIn plug = Hosts.device("demo-plug");
        // The socket is set on before sign-in, so the list must first show the plug as on.
        plug.setValue(1, "SocketOPStatus", "OPStatus", "true");
        ExpandableListView list = deviceList();
        String name = device("demo-plug").getDisplayName();
        Start.until(() -> showsOn(row(list, name)), 10000);

        row(list, name).findViewById(R.id.power_button).performClick();
        // The list's button must switch the socket off on the device itself.
        Start.until(() -> "false".equals(plug.value(1, "SocketOPStatus", "OPStatus")), 10000);
        // Settle redraws the list so the row shows the new state.
        settle();
        assertFalse(showsOn(row(list, name)));

        DeviceDetailActivity detail = open(list, "demo-plug");
        Start.until(() -> !showsOn(detailRow(detail, "Power")), 10000);
        detailRow(detail, "Power").findViewById(R.id.power_button).performClick();
        Start.until(() -> "true".equals(plug.value(1, "SocketOPStatus", "OPStatus")), 10000);
        Start.until(() -> showsOn(detailRow(detail, "Power")), 10000);
        // Two seconds after switching on, the power meter is read again: 21.5 W while on.
        Start.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return texts(detailRow(detail, "Power meter")).contains("21.5");
        }, 10000);
    }

    /**
     * The siren's rows; its sound chosen in SelectSoundActivity goes to the device and shows;
     * the Duration row expands to CustomButton rows whose tap sets the device; the siren plays and
     * stops from its row.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sirenSoundDurationAndPlay() throws Exception {
        Hosts.start();
        HnapDeviceStandIn siren = Hosts.device("demo-siren");
        // Sound type starts at 1, shown as Emergency in the rows awaited below.
        siren.setValue(1, "SirenAlarmSettings", "SoundType", "1");
        DeviceDetailActivity detail = open(deviceList(), "demo-siren");
        ExpandableListView rows = detail.findViewById(R.id.device_detail_list);
        Start.until(() -> texts(rows).containsAll(List.of("Siren", "Sound", "Emergency", "Volume", "Duration", "Information")), 10000);

        tap(rows, detailRow(detail, "Sound"));
        // The Sound row starts SelectSoundActivity for a result; its intent is used to build that
        // screen by hand.
        Intent choose = shadowOf(detail).getNextStartedActivityForResult().intent;
        SelectSoundActivity select = Robolectric.buildActivity(SelectSoundActivity.class, choose).setup().get();
        ListView sounds = select.findViewById(R.id.listview);
        assertEquals(List.of("Emergency", "Fire", "Ambulance", "Police", "Door chime", "Beep"), texts(sounds));
        // Index 3 is Police in the list checked just above, and the device is expected to store
        // "4", one more than the index.
        sounds.performItemClick(sounds.getChildAt(3), 3, 0);
        shadowOf(select).clickMenuItem(android.R.id.home);
        // The result is passed back to the detail screen by hand, as the activities were not
        // started by the system.
        shadowOf(detail).receiveResult(choose, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        Start.until(() -> "4".equals(siren.value(1, "SirenAlarmSettings", "SoundType")), 10000);
        Start.until(() -> texts(detailRow(detail, "Sound")).contains("Police"), 10000);

        tap(rows, detailRow(detail, "Duration"));
        Start.until(() -> true, 10);
        CircleButtonLayout buttons = detail.findViewById(R.id.main_relative_layout);
        assertEquals(List.of("10s", "30s", "1min", "3min"), texts(buttons).subList(0, 4));
        // The fourth button is 3min, which the device stores as "180" seconds.
        buttons.getChildAt(3).performClick();
        Start.until(() -> "180".equals(siren.value(1, "SirenAlarmSettings", "Duration")), 10000);

        MDAction playing = device("demo-siren").getAction("SirenAlarmIsPlaying");
        detailRow(detail, "Siren").findViewById(R.id.detail_list_image_status).performClick();
        // Playing is judged by the cached SirenAlarmIsPlaying value and then by the device's
        // IsSounding value.
        Start.until(() -> Boolean.TRUE.equals(playing.getCached()), 10000);
        assertEquals("true", siren.value(1, "SirenAlarmState", "IsSounding"));
        // Makes sure target exists before the screenshot is written.
        new File("target").mkdirs();
        Start.shot(detail, "target/device-detail.png");
        detailRow(detail, "Siren").findViewById(R.id.detail_list_image_status).performClick();
        Start.until(() -> Boolean.FALSE.equals(playing.getCached()), 10000);
        assertEquals("false", siren.value(1, "SirenAlarmState", "IsSounding"));
    }

    /** SoundTestActivity from the sound detector's row plays the smoke and the CO sample. */
    @Test
    public void soundTestPlaysSmokeAndCoSamples() throws Exception {
        DeviceDetailActivity detail = open(deviceList(), "demo-sound");
        ExpandableListView rows = detail.findViewById(R.id.device_detail_list);
        tap(rows, detailRow(detail, detail.getString(R.string.detection_test)));
        SoundTestActivity sound = Robolectric.buildActivity(SoundTestActivity.class, next(SoundTestActivity.class)).setup().get();
        // The host's part: the media the player is given (the raw samples) and how long they play.
        for (int raw : new int[] {R.raw.t3_smoke, R.raw.t4_co})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound, Uri.parse("android.resource://" + sound.getPackageName() + "/" + raw)),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        for (int[] c : new int[][] {{R.id.btn_smoke_alarm, R.raw.t3_smoke}, {R.id.btn_co_alarm, R.raw.t4_co}}) {
            sound.findViewById(c[0]).performClick();
            // The screen's private mPlayer is read by reflection to check which sample it plays.
            MediaPlayer player = (MediaPlayer) field(sound, "mPlayer");
            assertEquals(c[1], shadowOf(player).getSourceResId());
            assertTrue(player.isPlaying());
            // The CO button is disabled while either sample plays.
            assertFalse(sound.findViewById(R.id.btn_co_alarm).isEnabled());
            // Idling 1100 ms passes the 1000 ms duration, after which the tapped button must be
            // enabled again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertTrue(sound.findViewById(c[0]).isEnabled());
        }
    }

    /**
     * Looks the field up only on the object's runtime class, not its superclasses, and opens it
     * for reading.
     */
    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * The water detector's icon picked in SelectIconActivity, then a gallery photo cropped
     * and given a colour in SelectColorActivity (uploaded, /device/update), then the name typed
     * in the title (cloud and device).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void renameIconAndPhoto() throws Exception {
        Hosts.start();
        // The cloud's device record is copied first and put back in finally, so the changes here
        // do not carry into other tests.
        JSONObject before = Hosts.cloud().getDevice("demo-water");
        try {
            DeviceDetailActivity detail = open(deviceList(), "demo-water");
            detail.findViewById(R.id.button_photo).performClick();
            // Item 0 of the photo dialog opens the icon picker and item 1 the gallery.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
            SelectIconActivity icons = Robolectric.buildActivity(SelectIconActivity.class, pick).setup().get();
            GridView grid = icons.findViewById(R.id.grid_icon_view);
            // Grid position 2 must end up as the id of DeviceIcon.values()[2] in the cloud
            // record's image value.
            grid.performItemClick(grid.getChildAt(2), 2, 0);
            shadowOf(detail).receiveResult(pick, shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());
            String iconId = String.valueOf(DeviceImageConfig.DeviceIcon.values()[2].getId());
            Start.until(() -> iconId.equals(Hosts.cloud().getDevice("demo-water").optJSONObject("image").optString("value")), 10000);

            detail.findViewById(R.id.button_photo).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            pick = shadowOf(detail).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            // The gallery pick is answered with a JPEG written into the cache by AccountTest.jpeg.
            shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(AccountTest.jpeg(new File(detail.getCacheDir(), "w.jpg")))));
            AccountTest.crop(detail);
            GroupTest.colour(detail);
            // An image type of 0 in the cloud record means the photo has been uploaded.
            Start.until(() -> Hosts.cloud().getDevice("demo-water").optJSONObject("image").optInt("type") == 0, 10000);
            JSONObject saved = Hosts.cloud().getDevice("demo-water");
            assertEquals(BGImageConfig.BGColor.fromId(1).getColorString(), saved.getString("color"));
            byte[] uploaded = Hosts.cloud().uploaded(saved.getJSONObject("image").getString("value"));
            // The uploaded image, fetched by the record's image value, must decode 100 px wide.
            assertEquals(100, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());

            ((TextView) detail.findViewById(R.id.icon_title_edit_text)).setText("  Utility Water ");
            shadowOf(detail).clickMenuItem(android.R.id.home);
            // Home finishes the screen at once; the name reaches the device and the cloud
            // afterwards.
            assertTrue(detail.isFinishing());
            Start.until(() -> "Utility Water".equals(Hosts.device("demo-water").getDeviceName()), 10000);
            assertEquals("Utility Water", Hosts.cloud().getDevice("demo-water").getString("nickname"));
        } finally {
            Hosts.cloud().putDevice(DEMO_EMAIL, before);
        }
    }
}
