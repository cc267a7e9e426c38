/*
 * Robolectric tests that sign in to the demo account, open camera live screens from the device
 * list, and drive their controls, settings screens and the unsupported-model path against camera
 * servers reached through Hosts. The static helpers build on one another. signIn returns the
 * MainActivity once a known camera is listed. open calls goDevice, builds the CamLiveActivity it
 * starts, gives its TextureView a SurfaceTexture and an H.264 decoder, and then waits in playing
 * for video. Every activity built through next goes into the shared opened list, which leave
 * pauses in reverse order after each test and then clears. Asynchronous results are awaited
 * through Start.until with a condition and a time limit.
 */
package com.obnonor.dch.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.Start;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.ipcam.MDBaseIpcam;
import com.obnonor.dch.device.ipcam.MDBaseIpcam.MDDayNightMode;
import com.obnonor.dch.device.ipcam.MDBaseIpcam.MDVideoResolution;
import com.obnonor.dch.device.ipcam.MDMotionDetection;
import com.obnonor.dch.device.ipcam.videoprofile.videoresolution.LHSeriesInitResolution;
import com.obnonor.dch.ui.adapter.DeviceDetailAdapter.ActionType;
import com.obnonor.dch.ui.ipcam.IPCamButtonLayout;
import com.obnonor.dch.ui.ipcam.TransformableTextureView;
import com.obnonor.dch.ui.view.CamSoundDetectView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanlato.utils.Promise;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import standin.CloudStandIn;
import standin.Hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera screens from the demo account's device list, against the camera stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CameraTest {

    /**
     * Fills the sign-in form with the demo credentials and submits it, then hands back the main
     * screen only once the device list holds demo-cam-2530, so callers can look devices up
     * straight away.
     */
    static MainActivity signIn() throws Exception {
        Activity signIn = Start.launch();
        ((EditText) signIn.findViewById(R.id.signin_email)).setText(CloudStandIn.DEMO_EMAIL);
        ((EditText) signIn.findViewById(R.id.signin_pwd)).setText(CloudStandIn.DEMO_PASSWORD);
        signIn.findViewById(R.id.signin_confirm).performClick();
        // next also records the controller, so the main screen is paused by leave like any other
        // opened screen.
        MainActivity main = next(signIn, MainActivity.class);
        Start.until(() -> device("demo-cam-2530") != null, 10000);
        return main;
    }

    /**
     * Linear search over a copy of the manager's device list; returns null when no device has that
     * ID, and the cast throws ClassCastException if the matching device is not an MDBaseIpcam.
     */
    static MDBaseIpcam device(String did) {
        for (MDDevice d : MDManager.getInstance().getDeviceListCopy())
            if (did.equals(d.getDeviceID())) return (MDBaseIpcam) d;
        return null;
    }

    /** Activities opened by a test, paused after it as the phone would when it leaves them. */
    static final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Runs after every test, so screens opened by one test do not stay resumed into the next.
     */
    @After
    public void leave() {
        // Walks from the last opened screen to the first, so screens opened later pause before the
        // ones beneath them; screens already finishing are skipped.
        for (int i = opened.size() - 1; i >= 0; i--)
            if (!opened.get(i).get().isFinishing())
                opened.get(i).pause();
        // The list is static, so it must be emptied here or the next test would pause controllers
        // from this one.
        opened.clear();
    }

    /** The next started intent that passes the test (the started list is the application's). */
    static Intent started(Activity from, Predicate<Intent> wanted) throws InterruptedException {
        Intent[] next = new Intent[1];
        // Each poll removes one intent from the started queue; an intent that fails the predicate
        // is dropped, not kept for a later call, so a caller waiting for one kind of intent
        // discards any others started before it.
        Start.until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && wanted.test(next[0]), 10000);
        return next[0];
    }

    /**
     * Waits for an intent whose component class is cls, builds and sets up the activity from that
     * intent, and records its controller for leave.
     */
    static <T extends Activity> T next(Activity from, Class<T> cls) throws InterruptedException {
        Intent intent = started(from, i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()));
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c.get();
    }

    /**
     * Opens the camera as a tap in the device list does and waits for its video. The test does the
     * host's part Robolectric lacks: the TextureView's SurfaceTexture, and an H.264 decoder that
     * takes input of the size the app asks for.
     */
    static CamLiveActivity open(MainActivity main, String did) throws Exception {
        // The decoder's input and output buffers are 1280 * 720 = 921600 bytes each, and its
        // processor copies each input buffer to the output unchanged.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1280 * 720, 1280 * 720, (in, out) -> out.put(in)));
        main.goDevice(device(did));
        CamLiveActivity live = next(main, CamLiveActivity.class);
        // The TextureView is the first child of the live_texture container, not the container
        // itself.
        TextureView tv = (TextureView) ((ViewGroup) live.findViewById(R.id.live_texture)).getChildAt(0);
        // Robolectric supplies no surface, so the test creates one, sets it on the view and calls
        // the listener itself with the view's current size; if no listener is set yet, the
        // callback is skipped.
        SurfaceTexture surface = new SurfaceTexture(false);
        tv.setSurfaceTexture(surface);
        if (tv.getSurfaceTextureListener() != null)
            tv.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, tv.getWidth(), tv.getHeight());
        // open returns only after playing sees video, so callers can read the content size at
        // once.
        playing(live);
        return live;
    }

    static void playing(CamLiveActivity live) throws InterruptedException {
        // Playing means the content rectangle has a positive width and the progress overlay is not
        // visible; the wait allows up to 15000.
        Start.until(() -> content(live).width() > 0 && live.findViewById(R.id.progress_bar_layout).getVisibility() != View.VISIBLE, 15000);
    }

    /**
     * Fills a new RectF with the video content size reported by TransformableTextureView; live
     * expects a width of 1280 for the H.264 camera and 640x360 for the MJPEG one.
     */
    static RectF content(CamLiveActivity live) {
        RectF r = new RectF();
        ((TransformableTextureView) live.findViewById(R.id.live_texture)).getContentSize(r);
        return r;
    }

    /**
     * Copies the content matrix into its nine values, so callers index it with Matrix.MSCALE_X,
     * Matrix.MTRANS_X and so on.
     */
    static float[] matrix(CamLiveActivity live) {
        Matrix m = new Matrix();
        ((TransformableTextureView) live.findViewById(R.id.live_texture)).getContentMatrix(m);
        float[] f = new float[9];
        m.getValues(f);
        return f;
    }

    /**
     * Turns x,y pairs into one MotionEvent with n = xy.length / 2 pointers, whose ids run 0 to
     * n-1, and dispatches it to v; four values give two pointers, and an odd last value is
     * ignored.
     */
    static void touch(View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time and event time are both now; the remaining obtain arguments are meta state 0,
        // button state 0, precisions 1, device 0, edge flags 0, source 0 and flags 0.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Waits for a promise of the app and returns its value. */
    @SuppressWarnings("unchecked")
    static <T> T await(Promise<T> p) {
        // A one-element array lets the callback pass its value out; null there means the promise
        // has not finished yet.
        Object[] r = new Object[1];
        p.done(new Promise.Done<T>() {
            @Override
            public void onDone(T v) {
                // A null result is stored as "" so it still ends the wait, since null is reserved
                // for not yet done.
                r[0] = v == null ? "" : v;
            }
        });
        try {
            Start.until(() -> r[0] != null, 10000);
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked so callers, including condition lambdas, need not
            // declare it.
            throw new IllegalStateException(e);
        }
        return (T) r[0];
    }

    /** Where a Basic-auth camera stand-in's PTZ points, as its ptz_move_rel.cgi answers ("pan=.. tilt=.."). */
    static String cgi2(String did) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + Hosts.camera(did).getHost() + ":"
                    + Hosts.camera(did).getPort() + "/config/ptz_move_rel.cgi").openConnection();
            c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("admin:123456".getBytes()));
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes()).replace("\r\n", " ").trim();
            }
        } catch (java.io.IOException e) {
            // IO failures become unchecked so cgi2 can be called inside a Start.until condition.
            throw new IllegalStateException(e);
        }
    }

    /** Information in the live screen's menu, then the camera's row of that type in the detail list. */
    static <T extends Activity> T setting(CamLiveActivity live, ActionType row, Class<T> cls) throws InterruptedException {
        // Opens Information from the live screen's menu; the detail screen it starts is built
        // through next.
        shadowOf(live).clickMenuItem(R.id.action_info);
        DeviceDetailActivity detail = next(live, DeviceDetailActivity.class);
        ExpandableListView list = detail.findViewById(R.id.device_detail_list);
        // Clicks each group whose value is the requested ActionType, passing the shown child at
        // the same index as its view.
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
            if (list.getExpandableListAdapter().getGroup(i) == row)
                list.performItemClick(list.getChildAt(i), i, i);
        return next(detail, cls);
    }

    /** An LH camera logs in, keeps its session and plays H.264; a NIPCA camera plays MJPEG; pinch-zoom and pan. */
    @Test
    public void live() throws Exception {
        // The first camera is LH, the second NIPCA, per the test's description.
        MainActivity main = signIn();
        CamLiveActivity lh = open(main, "demo-cam-8200");
        assertEquals(1280, (int) content(lh).width());
        // Advances the main looper six seconds so the first scheduled keep-alive becomes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the first keep-alive is due
        // Then lets one more second of wall time pass for the keep-alive's reply; the 2000 limit
        // leaves room beyond that second.
        long answered = System.currentTimeMillis() + 1000;
        Start.until(() -> System.currentTimeMillis() > answered, 2000);
        // Still ready after the keep-alive means the session was kept.
        assertTrue(device("demo-cam-8200").isReady());

        CamLiveActivity live = open(main, "demo-cam-935");
        assertEquals(new RectF(0, 0, 640, 360), content(live));
        View v = live.findViewById(R.id.live_texture);
        // Scale before any gesture, the reference for the zoom check.
        float fit = matrix(live)[Matrix.MSCALE_X];
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
        // Pointer index 1 shifted into the action's pointer-index bits, so ACTION_POINTER_DOWN |
        // second means the second finger went down.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Two fingers start 200 px apart around the centre; each of the eight moves spreads both
        // by 30 px, so at step 8 they sit at cx - 340 and cx + 340, 680 px apart.
        touch(v, MotionEvent.ACTION_DOWN, cx - 100, cy);
        touch(v, MotionEvent.ACTION_POINTER_DOWN | second, cx - 100, cy, cx + 100, cy);
        for (int i = 1; i <= 8; i++)
            touch(v, MotionEvent.ACTION_MOVE, cx - 100 - 30 * i, cy, cx + 100 + 30 * i, cy);
        // Spreading from 200 to 680 px must at least raise the scale above 1.5 times the fitted
        // scale.
        assertTrue(matrix(live)[Matrix.MSCALE_X] > fit * 1.5f);
        // The second finger lifts where the last move left it, leaving pointer 0 down for the pan.
        touch(v, MotionEvent.ACTION_POINTER_UP | second, cx - 340, cy, cx + 340, cy);
        float x = matrix(live)[Matrix.MTRANS_X];
        // The remaining finger moves right 40 px per step, 120 px in all, which must raise the
        // horizontal translation.
        for (int i = 1; i <= 3; i++)
            touch(v, MotionEvent.ACTION_MOVE, cx - 340 + 40 * i, cy);
        assertTrue(matrix(live)[Matrix.MTRANS_X] > x);
        Start.shot(live, "target/camera-live.png");
    }

    /** Day/night, profile, listening with the mic on, snapshot, privacy mode; PTZ on a camera that has it. */
    @Test
    public void controls() throws Exception {
        MainActivity main = signIn();
        CamLiveActivity live = open(main, "demo-cam-8200");
        MDBaseIpcam cam = device("demo-cam-8200");
        // The control bar under scrollview_control_board is an IPCamButtonLayout with one getter
        // per button.
        IPCamButtonLayout buttons = live.findViewById(R.id.scrollview_control_board);

        buttons.getDayNightBtn().performClick();
        // Rows in the popup are tagged with their enum values, so findViewWithTag picks the Night
        // row.
        shadowOf(live.getApplication()).getLatestPopupWindow().getContentView().findViewWithTag(MDDayNightMode.Night).performClick();
        // Success is judged by reading the mode back from the camera through the device object,
        // not from the screen.
        Start.until(() -> await(cam.getDayNightMode(true)) == MDDayNightMode.Night, 5000);

        buttons.getResolutionBtn().performClick();
        // Picking 360p restarts the stream, so playing waits for video again before the stored
        // profile is checked.
        shadowOf(live.getApplication()).getLatestPopupWindow().getContentView().findViewWithTag(MDVideoResolution._360p).performClick();
        playing(live);
        // The profile choice is stored per device ID in IpcamProfileSharedPreferences; -1 would
        // mean nothing was stored.
        assertEquals(3, live.getSharedPreferences("IpcamProfileSharedPreferences", 0).getInt("demo-cam-8200", -1));

        await(cam.setMicEnabled(false, true));
        List<byte[]> heard = new CopyOnWriteArrayList<>();
        // Every buffer written to an AudioTrack is collected; the wait passes once a non-empty
        // buffer has a nonzero middle byte, so silence does not count.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.add(data));
        buttons.getAudioBtn().performClick();
        Start.until(() -> heard.stream().anyMatch(b -> b.length > 0 && b[b.length / 2] != 0), 10000);
        assertTrue(buttons.getAudioBtn().isChecked());

        // the host's part: public Pictures lies in external storage, as on a phone
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Points external storage at the parent of public Pictures so the saved snapshot lands
        // under pictures.
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        buttons.getSnapshotBtn().performClick();
        Start.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        assertEquals(live.getString(R.string.ipcam_snapshot_alert_msg_success),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        // The snapshot goes into MyDlinkHome under Pictures, and the first file listed must decode
        // 1280 px wide, the H.264 frame width.
        File[] saved = new File(pictures, "MyDlinkHome").listFiles();
        assertEquals(1280, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());

        buttons.getPrivacyBtn().performClick();
        Start.until(() -> live.findViewById(R.id.privacy_mode_view).getVisibility() == View.VISIBLE, 10000);
        // The screen's privacy view is checked against the camera's own reported state.
        assertTrue(await(cam.getPrivacyModeState()));
        Start.shot(live, "target/camera-privacy.png");
        buttons.getPrivacyBtn().performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Yes"
        // Leaving privacy mode restarts the video, so the test waits for playing before checking
        // the overlay is gone.
        playing(live);
        assertEquals(View.GONE, live.findViewById(R.id.privacy_mode_view).getVisibility());
        assertFalse(await(cam.getPrivacyModeState()));

        // A third camera, one with PTZ, is opened on top of the same main screen.
        CamLiveActivity ptz = open(main, "demo-cam-5010");
        ((IPCamButtonLayout) ptz.findViewById(R.id.scrollview_control_board)).getPTZBtn().performClick();
        assertEquals(View.VISIBLE, ptz.findViewById(R.id.ptz_panel).getVisibility());
        ptz.findViewById(R.id.ipcam_streaming_ptz_up).performClick();
        ptz.findViewById(R.id.ipcam_streaming_ptz_left).performClick();
        // One step up and one left are expected to leave the camera at pan=-8 tilt=32, polled
        // through cgi2 since the move completes asynchronously.
        Start.until(() -> cgi2("demo-cam-5010").equals("pan=-8 tilt=32"), 5000);
        ptz.findViewById(R.id.ipcam_streaming_ptz_home).performClick();
        // Home must bring both axes back to 0.
        Start.until(() -> cgi2("demo-cam-5010").equals("pan=0 tilt=0"), 5000);
    }

    /** Motion detection area (5x5) and sensitivity on an LH camera, PIR and its sensitivity on a NIPCA one. */
    @Test
    public void motionDetection() throws Exception {
        MainActivity main = signIn();
        CamMotionDetectionActivity grid = setting(open(main, "demo-cam-8200"), ActionType.IPCamMotionDetectionToggle, CamMotionDetectionActivity.class);
        TableLayout table = grid.findViewById(R.id.ipcam_detection_table);
        // The area grid is built once the table has all five rows.
        Start.until(() -> table.getChildCount() == 5, 5000);
        // Clearing the area first means only the two tapped cells can be set afterwards.
        grid.findViewById(R.id.ipcam_detection_area_clean).performClick();
        for (int[] rc : new int[][] {{0, 1}, {4, 4}}) { // tapped where the cells lie on the snapshot
            View row = table.getChildAt(rc[0]), cell = ((TableRow) row).getChildAt(rc[1]);
            // The x comes from the cell's position in its row and the y from the row's position in
            // the table, and the touches go to the table itself.
            float x = cell.getLeft() + cell.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
            touch(table, MotionEvent.ACTION_DOWN, x, y);
            touch(table, MotionEvent.ACTION_UP, x, y);
            // Waits for each cell to show as selected before the next tap.
            Start.until(cell::isSelected, 5000);
        }
        ((SeekBar) grid.findViewById(R.id.seekbar)).setProgress(40);
        // Home leaves the screen; the values read back afterwards show they are saved when
        // leaving.
        shadowOf(grid).clickMenuItem(android.R.id.home);
        Start.until(grid::isFinishing, 5000);
        MDMotionDetection saved = await(device("demo-cam-8200").getMotionDetection(true));
        // The two tapped cells must be set, and two untapped cells sampled as unset.
        assertTrue(saved.enabled && saved.area[0][1] && saved.area[4][4] && !saved.area[0][0] && !saved.area[2][2]);
        assertEquals(40, saved.sensitivity);

        CamMotionDetectionActivity pir = setting(open(main, "demo-cam-935"), ActionType.IPCamMotionDetectionToggle, CamMotionDetectionActivity.class);
        // The NIPCA camera shows no area grid, only the PIR switch and sensitivity.
        assertEquals(View.GONE, pir.findViewById(R.id.detection_area_layout).getVisibility());
        ToggleButton toggle = pir.findViewById(R.id.detail_list_toggle);
        // Clicks only when off, since a click on a checked toggle would turn detection off.
        if (!toggle.isChecked())
            toggle.performClick();
        ((SeekBar) pir.findViewById(R.id.seekbar)).setProgress(30);
        shadowOf(pir).clickMenuItem(android.R.id.home);
        Start.until(pir::isFinishing, 5000);
        assertTrue(await(device("demo-cam-935").getMotionDetectionPirEnabled(true)));
        assertEquals(30, (int) await(device("demo-cam-935").getMotionDetectionPirSensitivity(true)));
    }

    /** Sound detection on, threshold dragged up, live levels shown. */
    @Test
    public void soundDetection() throws Exception {
        MainActivity main = signIn();
        CamSoundDetectionActivity sound = setting(open(main, "demo-cam-8200"), ActionType.IPCamSoundDetectionToggle, CamSoundDetectionActivity.class);
        TextView level = sound.findViewById(R.id.text_current_temperature);
        // Waits until the live level shows a positive whole number with no leading zero.
        Start.until(() -> level.getText().toString().matches("[1-9][0-9]*"), 10000);
        ToggleButton toggle = sound.findViewById(R.id.detail_list_toggle);
        if (!toggle.isChecked())
            toggle.performClick();
        CamSoundDetectView meter = sound.findViewById(R.id.cam_soundmeter_view);
        View tag = meter.findViewById(R.id.layout_limit_tag);
        // Each of the 20 moves re-reads the tag's current bounds and touches 1 px below its top,
        // so the tag keeps being dragged upward from wherever it has got to.
        for (int i = 0; i < 20; i++) {
            Rect r = new Rect();
            tag.getHitRect(r);
            touch(meter, MotionEvent.ACTION_MOVE, r.centerX(), r.top + 1);
        }
        // Twenty moves are expected to leave the threshold at 90.
        assertEquals(90, meter.getLimitVolume());
        shadowOf(sound).clickMenuItem(android.R.id.home);
        Start.until(sound::isFinishing, 5000);
        assertTrue(await(device("demo-cam-8200").getSoundDetection(true)).enabled);
        assertEquals(90, await(device("demo-cam-8200").getSoundDetection(true)).threshold);
    }

    /** The ceiling-mount toggle turns the snapshot over and flips the camera's picture. */
    @Test
    public void ceilingMount() throws Exception {
        CamLiveActivity live = open(signIn(), "demo-cam-8200");
        // Starts with ceiling mount off so the toggle turns it on.
        await(device("demo-cam-8200").setCeilingMount(false));
        CamCeilingMountActivity ceiling = setting(live, ActionType.IPCamCeilingMount, CamCeilingMountActivity.class);
        ImageView snapshot = ceiling.findViewById(R.id.ipcam_snapshot_image);
        Start.until(() -> snapshot.getDrawable() != null, 5000);
        ceiling.findViewById(R.id.detail_list_toggle).performClick();
        // The snapshot turns 180 degrees as soon as the toggle is tapped, before anything is
        // saved.
        assertEquals(180f, snapshot.getRotation(), 0);
        shadowOf(ceiling).clickMenuItem(android.R.id.home);
        Start.until(ceiling::isFinishing, 5000);
        // The camera's own flag shows the setting was saved on leaving.
        assertTrue(await(device("demo-cam-8200").getIsCeilingMount(true)));
    }

    /** An unsupported model opens its store page, or the external viewer with encrypted extras. */
    @Test
    public void unsupported() throws Exception {
        MainActivity main = signIn();
        // With no viewer app installed, the tap is expected to start the store page, matched by
        // its data string.
        main.goDevice(device("demo-cam-2530"));
        started(main, i -> "market://details?id=com.drarano.mydlink".equals(i.getDataString()));

        ComponentName viewer = new ComponentName("com.drarano.mydlink", "com.drarano.mydlink.gui.ThirdPartyActivity");
        // Registers the viewer activity so the second tap starts it rather than the store.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
        main.goDevice(device("demo-cam-2530"));
        Intent intent = started(main, i -> viewer.equals(i.getComponent()));
        // Each of the two extras must Base64-decode to one or more groups of 32 uppercase hex
        // characters.
        for (String extra : new String[] {"arg", "arg2"})
            assertTrue(new String(Base64.decode(intent.getStringExtra(extra), 0)).matches("([0-9A-F]{32})+"));
    }

    /** The live screen starts LHSeriesInitResolution, which sets the LH camera's profile resolutions. */
    @Test
    public void lhResolutions() throws Exception {
        MainActivity main = signIn();
        MDBaseIpcam cam = device("demo-cam-8200");
        CamLiveActivity live = open(main, "demo-cam-8200");
        // Profile 3 is first set to 180p so the service has something to change.
        await(cam.setVideoResolutionToProfileId(3, MDVideoResolution._180p));
        Intent service;
        // Started services are taken off the queue one by one until the LHSeriesInitResolution one
        // appears.
        do {
            service = shadowOf(live).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(LHSeriesInitResolution.class.getName()));
        // The service is built and run by hand with that intent, flags 0 and start ID 1.
        Robolectric.buildService(LHSeriesInitResolution.class, service).create().startCommand(0, 1);
        // The service must set profile 3 back to 360p.
        Start.until(() -> await(cam.getVideoResolutionFromProfileId(3, true)) == MDVideoResolution._360p, 10000);
    }
}
