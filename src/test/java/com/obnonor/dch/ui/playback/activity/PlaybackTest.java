/*
 * Robolectric tests for a camera's SD-card recordings: the list screen with its date and trigger
 * filters, paging, pull-to-refresh and delete mode, the video and picture viewers, and the SD-card
 * info row with format. Two further tests need no UI: one for the list and calendar parsers, and
 * one that checks the queries SdPlaybackManager builds, using the Pages subclass. The UI tests go
 * sign-in, main, live, list through live() and openList. Each next screen is built from the Intent
 * its predecessor started, found by started. Recordings are seeded on Hosts.camera(CAM) with
 * addTrigger before playback opens, and the helpers read the list's adapter directly instead of
 * parsing row text.
 */
package com.obnonor.dch.ui.playback.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.VideoView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.Start;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDModule;
import com.obnonor.dch.device.ipcam.MDBaseIpcam;
import com.obnonor.dch.device.ipcam.nipca.sdplayback.PlaybackCalendarParser;
import com.obnonor.dch.device.ipcam.nipca.sdplayback.PlaybackNode;
import com.obnonor.dch.device.ipcam.nipca.sdplayback.PlaybackNodeParser;
import com.obnonor.dch.device.ipcam.nipca.sdplayback.SdCardInfo;
import com.obnonor.dch.device.ipcam.nipca.sdplayback.SdPlaybackManager;
import com.obnonor.dch.ui.activity.CamLiveActivity;
import com.obnonor.dch.ui.activity.DeviceDetailActivity;
import com.obnonor.dch.ui.activity.DeviceInfoActivity;
import com.obnonor.dch.ui.activity.MainActivity;
import com.obnonor.dch.ui.activity.PolicySelectActorActivity;
import com.obnonor.dch.ui.fragment.NumberPickerFragment;
import com.obnonor.dch.ui.ipcam.IPCamButtonLayout;
import com.obnonor.dch.ui.playback.view.CamPlaybackSnapshotViewPager;
import com.obnonor.dch.ui.view.CamPlaybackSnapshotPictureLayout;
import com.obnonor.lib.cache.SixCacheCallback;
import com.yalantis.pulltorefresh.library.PullToRefreshView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanlato.utils.Deferred;
import org.lanlato.utils.Promise;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import standin.CloudStandIn;
import standin.Hosts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The LH camera's SD-card recordings from the live screen's playback button, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaybackTest {
    /**
     * Device ID of the camera every UI test opens.
     */
    static final String CAM = "demo-cam-8200";

    /**
     * Polls the activity's started-intent queue until an Intent for cls appears.
     * getNextStartedActivity removes each Intent it returns, so intents for other classes are
     * dropped along the way. The one-element array lets the lambda hand its result out, since
     * lambdas capture only effectively final locals.
     */
    static Intent started(Activity from, Class<?> cls) throws InterruptedException {
        Intent[] i = new Intent[1];
        Start.until(() -> (i[0] = shadowOf(from).getNextStartedActivity()) != null && i[0].getComponent() != null
                && i[0].getComponent().getClassName().equals(cls.getName()), 15000);
        return i[0];
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) throws InterruptedException {
        return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
    }

    /**
     * Linear search over a copy of the device list. It returns null until the device has arrived,
     * which callers poll on.
     */
    static MDDevice device(String did) {
        for (MDDevice d : MDManager.getInstance().getDeviceListCopy())
            if (did.equals(d.getDeviceID())) return d;
        return null;
    }

    /**
     * Returns the live screen only after the camera reports isReady, since the playback and info
     * menus act on the camera.
     */
    static CamLiveActivity live() throws Exception {
        Activity signIn = Start.launch();
        ((EditText) signIn.findViewById(R.id.signin_email)).setText(CloudStandIn.DEMO_EMAIL);
        ((EditText) signIn.findViewById(R.id.signin_pwd)).setText(CloudStandIn.DEMO_PASSWORD);
        signIn.findViewById(R.id.signin_confirm).performClick();
        MainActivity main = next(signIn, MainActivity.class);
        Start.until(() -> device(CAM) != null, 10000);
        main.goDevice(device(CAM));
        CamLiveActivity live = next(main, CamLiveActivity.class);
        Start.until(() -> ((MDBaseIpcam) device(CAM)).isReady(), 15000);
        return live;
    }

    /**
     * Signs in, opens the LH camera from the device list and taps playback once it is ready; the
     * camera first records times a video and a picture set triggered by the device's module 1.
     */
    static CamPlaybackListActivity openList(String triggeredBy, int times) throws Exception {
        CamLiveActivity live = live();
        // Each iteration adds one trigger from module 1 of the triggering device, found by its MAC
        // address. Per the method's doc, each trigger yields a video and a picture set, so times =
        // 11 gives 22 recordings.
        for (int i = 0; i < times; i++)
            Hosts.camera(CAM).addTrigger(device(triggeredBy).getMACAddress(), 1, "motion");
        ((IPCamButtonLayout) live.findViewById(R.id.scrollview_control_board)).getPlaybackBtn().performClick();
        // the camera answers once the screen is up (its menu made): a phone is quicker than this host
        CamPlaybackListActivity list;
        // Creation and setup run while holding the lock of the object Hosts.camera(CAM) returns,
        // so any camera code that synchronizes on that same object waits until setup() has
        // returned.
        synchronized (Hosts.camera(CAM)) {
            list = next(live, CamPlaybackListActivity.class);
        }
        // Waits for at least one recording row and for the delete view, which later tests click.
        Start.until(() -> rows(list) > 0 && list.findViewById(R.id.sdplayback_delete) != null, 10000);
        return list;
    }

    static ListView listView(Activity list) {
        return list.findViewById(R.id.sdplayback_list);
    }

    /** The recordings shown (the list's last row is the "loading more" row). */
    static int rows(Activity list) {
        // Adapter count minus the trailing row, clamped at 0. A null adapter gives 0, and a count
        // of 1 (only the loading row) also gives 0.
        return listView(list).getAdapter() == null ? 0 : Math.max(0, listView(list).getAdapter().getCount() - 1);
    }

    static PlaybackNode node(Activity list, int i) {
        return (PlaybackNode) listView(list).getAdapter().getItem(i);
    }

    /**
     * Scans up from index 0 for the first node of that type; callers use it only where such a node
     * is present.
     */
    static int first(Activity list, PlaybackNode.NodeType type) {
        int i = 0;
        while (node(list, i).getType() != type) i++;
        return i;
    }

    /**
     * setSelection scrolls the row into view. Its child view index is the position minus the first
     * visible position, because ListView keeps child views only for visible rows. The position is
     * also passed as the item id.
     */
    static void click(ListView lv, int position) {
        lv.setSelection(position);
        lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position, position);
    }

    /** Picks the entry of the list's number picker dialog, as scrolling the picker there and Done do. */
    static void pick(CamPlaybackListActivity list, int index) throws InterruptedException {
        // The one-element array lets the polling lambda hand the fragment it found back to this
        // method.
        NumberPickerFragment[] f = new NumberPickerFragment[1];
        Start.until(() -> (f[0] = (NumberPickerFragment) list.getSupportFragmentManager().findFragmentByTag("TimePickerDialogFragment")) != null
                && f[0].getDialog() != null, 10000);
        // A negative index means the picker's last entry, its maximum value.
        if (index < 0)
            index = ((NumberPicker) f[0].getDialog().findViewById(R.id.numberPicker)).getMaxValue();
        // Called directly because setting a NumberPicker's value does not notify its listener.
        f[0].onValueChange((NumberPicker) f[0].getDialog().findViewById(R.id.numberPicker), 0, index);
        ((AlertDialog) f[0].getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the fragment is removed, so a following pick cannot find this same dialog
        // again.
        Start.until(() -> !f[0].isAdded(), 5000);
    }

    static void yes() throws InterruptedException {
        // Waits for a showing alert and confirms it with its positive button.
        Start.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The value of an app promise, once it comes. */
    static <T> T await(Promise<T> p) throws InterruptedException {
        // The callback's value is collected in a list, since the lambda below can only read
        // effectively final locals. The first value is returned, or Start.until gives up after 10
        // seconds.
        List<T> r = new ArrayList<>();
        p.done(new Promise.Done<T>() {
            @Override
            public void onDone(T v) {
                r.add(v);
            }
        });
        Start.until(() -> !r.isEmpty(), 10000);
        return r.get(0);
    }

    /** Waits for an alert with that message. */
    static void alert(String message) throws InterruptedException {
        // Matches the whole text of the latest alert's message view, not a part of it.
        Start.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message.equals(
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString()), 10000);
    }

    /** The list shows the card's recordings newest first, with their thumbnails. */
    @Test
    public void list() throws Exception {
        CamPlaybackListActivity list = openList("demo-motion", 1);
        // Newest first means no row's time is later than the row above it.
        for (int i = 1; i < rows(list); i++)
            assertFalse(node(list, i).getTime().after(node(list, i - 1).getTime()));
        View row = listView(list).getChildAt(0);
        SimpleDateFormat day = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
        assertEquals(day.format(node(list, 0).getTime()), ((TextView) row.findViewById(R.id.playback_date)).getText().toString());
        // The thumbnail loads asynchronously; the icon has a background only once it arrives.
        Start.until(() -> row.findViewById(R.id.node_icon).getBackground() != null, 10000);
        // the thumbnail came through the cookie-bearing cache: a JPEG kept under its URL
        String[] kept = new File(list.getCacheDir(), "external").list((dir, name) -> name.contains("file%3D" + node(list, 0).getThumbnailName()));
        byte[] jpeg = Files.readAllBytes(new File(list.getCacheDir(), "external/" + kept[0]).toPath());
        // Combines the first two bytes, each masked to unsigned, into 0xFFD8, the JPEG
        // start-of-image marker.
        assertEquals(0xFFD8, (jpeg[0] & 0xff) << 8 | (jpeg[1] & 0xff));
    }

    /** Filter by a day from the camera's calendar, then back to all by the filter's cancel. */
    @Test
    public void dateFilter() throws Exception {
        CamPlaybackListActivity list = openList("demo-motion", 1);
        TextView filter = list.findViewById(R.id.sdplayback_filter_text);
        // No filter is shown before one is picked.
        assertFalse(filter.isShown());
        list.findViewById(R.id.sdplayback_search_icon).performClick();
        // Entry 0 picks filtering by date, then -1 picks the calendar's last day, which is
        // expected to be today since openList's triggers were just recorded.
        pick(list, 0);
        pick(list, -1);
        String today = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).format(new java.util.Date());
        Start.until(() -> filter.isShown() && filter.getText().toString().equals(today), 10000);
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        for (int i = 0; i < rows(list); i++)
            assertEquals(day.format(new java.util.Date()), day.format(node(list, i).getTime()));
        list.findViewById(R.id.sdplayback_filter_cancel).performClick();
        Start.until(() -> !filter.isShown(), 10000);
    }

    /** Filter by the trigger module picked in PolicySelectActorActivity. */
    @Test
    public void triggerFilter() throws Exception {
        CamPlaybackListActivity list = filterByTrigger("demo-motion");
        // The filter label shows the name of the module picked.
        assertEquals("Hallway Motion", ((TextView) list.findViewById(R.id.sdplayback_filter_text)).getText().toString());
    }

    static CamPlaybackListActivity filterByTrigger(String did) throws Exception {
        CamPlaybackListActivity list = openList(did, 1);
        list.findViewById(R.id.sdplayback_search_icon).performClick();
        // Entry 1 picks filtering by trigger, which starts PolicySelectActorActivity.
        pick(list, 1);
        Intent request = started(list, PolicySelectActorActivity.class);
        PolicySelectActorActivity picker = Robolectric.buildActivity(PolicySelectActorActivity.class, request).setup().get();
        ListView devices = picker.findViewById(R.id.policy_select_actor_list);
        // Adapter items that are lists of modules are device groups; the group whose first module
        // belongs to did is clicked.
        for (int i = 0; i < devices.getAdapter().getCount(); i++)
            if (devices.getAdapter().getItem(i) instanceof List && ((List<MDModule>) devices.getAdapter().getItem(i)).get(0).getDevice().getDeviceID().equals(did))
                devices.performItemClick(null, i, i);
        // The click must finish the picker, leaving a result for the list.
        assertTrue(picker.isFinishing());
        // Results are not delivered between hand-built activities, so the picker's result is
        // passed to the list by hand.
        shadowOf(list).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Two rows is the one trigger's video and picture set.
        Start.until(() -> list.findViewById(R.id.sdplayback_filter_text).isShown() && rows(list) == 2, 10000);
        return list;
    }

    /** Endless scroll loads the next page; pull-to-refresh reloads and stops. */
    @Test
    public void paging() throws Exception {
        CamPlaybackListActivity list = openList("demo-motion", 11);
        ListView lv = listView(list);
        // 11 triggers give 22 recordings, of which the first page shows 20.
        assertEquals(20, rows(list));
        // Scrolls down one row at a time for at most 20 steps, stopping as soon as the count
        // changes.
        for (int i = 0; i < 20 && rows(list) == 20; i++) {
            lv.setSelection(i);
            Start.until(() -> true, 200);
        }
        // More than 20 rows means the next page was appended.
        Start.until(() -> rows(list) > 20, 10000);

        // The pull is made with the list at its top.
        lv.setSelection(0);
        Start.until(() -> true, 200);
        PullToRefreshView refresh = list.findViewById(R.id.refresh_view);
        long t = SystemClock.uptimeMillis();
        // A DOWN at y = 10, then MOVEs to 40, 200 and 500, all at x = 100: a 490-pixel downward
        // drag, released below.
        for (int y : new int[] {10, 40, 200, 500})
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 10 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 500, 0));
        assertTrue(refresh.isRefreshing());
        // The reload ends with the first page only, 20 rows again.
        Start.until(() -> !refresh.isRefreshing() && rows(list) == 20, 10000);
    }

    /** Delete mode, select all, delete: the recordings leave the card and the list. */
    @Test
    public void deleteMode() throws Exception {
        // Filtering to the water sensor's trigger leaves just its two recordings.
        CamPlaybackListActivity list = filterByTrigger("demo-water");
        shadowOf(list).clickMenuItem(R.id.action_delete);
        View delete = list.findViewById(R.id.sdplayback_delete);
        // With nothing selected, delete is disabled.
        assertFalse(delete.isEnabled());
        // The toolbar's left text button selects all the rows.
        list.findViewById(R.id.toolbar_menu_string_left).performClick();
        assertTrue(delete.isEnabled());
        delete.performClick();
        yes();
        Start.until(() -> rows(list) == 0, 10000);
        // With the list empty, the delete bar is hidden.
        assertFalse(delete.isShown());
    }

    /** A video is downloaded, played and saved to Movies. */
    @Test
    public void video() throws Exception {
        CamPlaybackListActivity list = openList("demo-motion", 1);
        click(listView(list), first(list, PlaybackNode.NodeType.Video));
        CamPlaybackVideoActivity video = next(list, CamPlaybackVideoActivity.class);
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.video_view));
        // Playback has been started on the video view.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        // The URI is a local file path; bytes 4 to 7 of an MP4 hold the "ftyp" box type.
        byte[] played = Files.readAllBytes(new File(player.getVideoURIString()).toPath());
        assertEquals("ftyp", new String(played, 4, 4));

        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // Sets the external storage root to the parent of the Movies folder found above, so the
        // app's own lookup of Movies resolves to that same folder.
        ShadowEnvironment.setExternalStorageDirectory(movies.getParentFile().toPath());
        video.findViewById(R.id.cell_playback_video_download).performClick();
        alert("Saved to your phone.");
        // The saved copy matches the played file byte for byte and is named after the node's
        // default name.
        assertArrayEquals(played, Files.readAllBytes(new File(movies, "MyDlinkHome/" + node(list, first(list, PlaybackNode.NodeType.Video)).getDefaultName()).toPath()));
    }

    /** A picture set is shown in the pager with its little pictures; the shown one is saved to Pictures. */
    @Test
    public void pictures() throws Exception {
        CamPlaybackListActivity list = openList("demo-motion", 1);
        PlaybackNode set = node(list, first(list, PlaybackNode.NodeType.Picture));
        click(listView(list), first(list, PlaybackNode.NodeType.Picture));
        ActivityController<CamPlaybackSnapshotActivity> screen = Robolectric.buildActivity(CamPlaybackSnapshotActivity.class,
                started(list, CamPlaybackSnapshotActivity.class)).setup();
        CamPlaybackSnapshotActivity snapshots = screen.get();
        CamPlaybackSnapshotViewPager pager = snapshots.findViewById(R.id.playback_snapshot_pager);
        // Three pages means the set holds three pictures, and the strip below holds one little
        // picture for each.
        assertEquals(3, pager.getAdapter().getCount());
        CamPlaybackSnapshotPictureLayout little = snapshots.findViewById(R.id.playback_snapshot_icon_array_content);
        assertEquals(3, little.getChildCount());
        little.getChildAt(2).performClick();
        // Clicking the third little picture moves the pager to index 2.
        Start.until(() -> pager.getCurrentItem() == 2, 5000);

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        snapshots.findViewById(R.id.playback_snapshot_download).performClick();
        alert("Saved to your phone.");
        // The saved file is the shown picture, index 2 of the set, and decodes as a bitmap 640
        // pixels wide.
        assertEquals(640, BitmapFactory.decodeFile(new File(pictures, "MyDlinkHome/" + set.getName(2)).getPath()).getWidth());

        // Turned to landscape, the screen lays itself out again with its pictures.
        Configuration land = new Configuration(snapshots.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A configuration change can recreate the activity, so the views are looked up again
        // through screen.get() instead of through snapshots.
        screen.configurationChange(land);
        ViewGroup turned = screen.get().findViewById(R.id.playback_snapshot_pager);
        Start.until(() -> turned.getChildCount() > 0, 5000);
        // Each laid-out page has an image.
        for (int i = 0; i < turned.getChildCount(); i++)
            assertNotNull(((ImageView) turned.getChildAt(i).findViewById(R.id.playback_snapshot_image)).getDrawable());
    }

    /** Deleting from the recording's screen returns to a list reloaded without it. */
    @Test
    public void deleteFromScreen() throws Exception {
        CamPlaybackListActivity list = openList("demo-motion", 1);
        int i = first(list, PlaybackNode.NodeType.Picture);
        PlaybackNode set = node(list, i);
        click(listView(list), i);
        Intent request = started(list, CamPlaybackSnapshotActivity.class);
        CamPlaybackSnapshotActivity snapshots = Robolectric.buildActivity(CamPlaybackSnapshotActivity.class, request).setup().get();
        shadowOf(snapshots).clickMenuItem(R.id.action_delete);
        yes();
        // Confirming the delete finishes the snapshot screen.
        Start.until(snapshots::isFinishing, 10000);
        // The result code is handed back with no data Intent, which is enough for the list to
        // reload.
        shadowOf(list).receiveResult(request, shadowOf(snapshots).getResultCode(), null);
        // Done once the deleted set's path is gone and the list has rows again, so a half-done
        // reload that is still empty does not pass.
        Start.until(() -> {
            for (int k = 0; k < rows(list); k++)
                if (node(list, k).getNameWithPath().equals(set.getNameWithPath())) return false;
            return rows(list) > 0;
        }, 10000);
    }

    /** The camera's device info shows the card's free space; format empties the card. */
    @Test
    public void sdCard() throws Exception {
        CamLiveActivity live = live();
        shadowOf(live).clickMenuItem(R.id.action_info);
        DeviceDetailActivity detail = next(live, DeviceDetailActivity.class);
        ExpandableListView groups = detail.findViewById(R.id.device_detail_list);
        // The group position is passed as the item position.
        groups.performItemClick(null, groups.getExpandableListAdapter().getGroupCount() - 1, 0); // Info, the last row
        DeviceInfoActivity info = next(detail, DeviceInfoActivity.class);
        ListView rows = info.findViewById(R.id.deviceInfoList);
        View[] card = new View[1];
        // Scans the visible rows for the "SD card" title; its value must look like "7.4GB", digits
        // and dots followed by GB.
        Start.until(() -> {
            for (int i = 0; i < rows.getChildCount(); i++)
                if (((TextView) rows.getChildAt(i).findViewById(R.id.list_title)).getText().toString().equals("SD card"))
                    card[0] = rows.getChildAt(i);
            return card[0] != null && ((TextView) card[0].findViewById(R.id.list_data)).getText().toString().matches("[0-9.]+GB");
        }, 10000);
        // The row's button asks to format the card, and yes() confirms it.
        card[0].findViewById(R.id.info_item_button).performClick();
        yes();
        alert("The SD card has been formatted.");
        // Asks the camera's manager directly, with a fresh first page, to confirm the card is
        // empty.
        assertTrue(await(((MDBaseIpcam) device(CAM)).getSdPlaybackManager().listPlaybackByTimeOrder(true, false)).isEmpty());
    }

    /** The list answer: a video, a picture set, their times; no list on a failed answer. Calendar days. */
    @Test
    public void parsing() throws Exception {
        // Built from a JSON answer holding one video and one picture set, whose path and name are
        // arrays of two entries each.
        ArrayList<PlaybackNode> nodes = new PlaybackNodeParser("{\"result\":{\"code\":0},\"List\":["
                + "{\"file_type\":\"video\",\"file_path\":\"video/20200331\",\"file_name\":\"101500.mp4\",\"file_time\":\"20200331101500\",\"trigger_type\":\"motion\"},"
                + "{\"file_type\":\"picture\",\"file_path\":[\"picture/20200331\",\"picture/20200331\"],\"file_name\":[\"0900_1.jpg\",\"0900_2.jpg\"],"
                + "\"file_time\":\"20200331090000\",\"trigger_type\":\"sound\"}]}").getPlaybackNodes();
        assertEquals(PlaybackNode.NodeType.Video, nodes.get(0).getType());
        assertEquals("video/20200331/101500.mp4", nodes.get(0).getNameWithPath());
        // The thumbnail name is a dot, the base name and ".jpg": "101500.mp4" gives ".101500.jpg".
        assertEquals(".101500.jpg", nodes.get(0).getThumbnailName());
        // file_time "20200331101500" becomes 10:15 on that day.
        assertEquals(new SimpleDateFormat("yyyyMMddHHmm").parse("202003311015"), nodes.get(0).getTime());
        assertEquals(PlaybackNode.NodeType.Picture, nodes.get(1).getType());
        assertEquals(2, nodes.get(1).getNodeItemSize());
        // The index picks an item within the set; 1 is its second picture.
        assertEquals("picture/20200331/0900_2.jpg", nodes.get(1).getNameWithPath(1));
        assertEquals(".0900_2.jpg", nodes.get(1).getThumbnailName(1));
        // Round-trips through toJSONObject, keeping the time and trigger type.
        PlaybackNode back = new PlaybackNode(new JSONObject(nodes.get(1).toJSONObject().toString()));
        assertEquals(nodes.get(1).getTime(), back.getTime());
        assertEquals("sound", back.getTriggerType());
        // An answer that is not the expected JSON gives null, not an empty list.
        assertNull(new PlaybackNodeParser("resultcode=unauthorized").getPlaybackNodes());
        // Calendar days are parsed as yyyyMMdd dates, kept in the answer's order.
        assertEquals(Arrays.asList(new SimpleDateFormat("yyyyMMdd").parse("20200331"), new SimpleDateFormat("yyyyMMdd").parse("20200401")),
                new PlaybackCalendarParser("{\"result\":{\"code\":0},\"List\":[\"20200331\",\"20200401\"]}").getDates());
    }

    /** A camera answering list queries with the pages given, then empty ones; it keeps the queries. */
    static class Pages extends SdPlaybackManager {
        /**
         * Each query passed in, in call order.
         */
        final List<HashMap<String, String>> queries = new ArrayList<>();
        /**
         * Pages to answer with, taken from the front.
         */
        final ArrayDeque<ArrayList<PlaybackNode>> pages = new ArrayDeque<>();

        Pages() {
            // No camera object is passed; only the overridden calls below are used.
            super(null);
        }

        @Override
        protected Promise<ArrayList<PlaybackNode>> cgiSdCardListFilter(HashMap<String, String> query) {
            // Records the query, then resolves at once with the next queued page, or an empty list
            // once the queue is empty.
            queries.add(query);
            Deferred<ArrayList<PlaybackNode>> d = new Deferred<>();
            d.resolve(pages.isEmpty() ? new ArrayList<>() : pages.poll());
            return d.promise();
        }

        @Override
        protected Promise<ArrayList<Date>> cgiSdCardListCal(HashMap<String, String> query) {
            queries.add(query);
            // Records the query but returns a promise that is never resolved; only the query
            // matters here.
            return new Deferred<ArrayList<Date>>().promise();
        }

        @Override
        protected Promise<File> _getMediaPathByPlaybackNode(Context ctx, PlaybackNode node) {
            // The remaining overrides return null or do nothing; filterRules does not use them.
            return null;
        }

        @Override
        protected void _loadPhotoFromUrl(String path, String name, SixCacheCallback<String, Drawable> cb) {
        }

        @Override
        protected Promise<SdCardInfo> _getSdStatus() {
            return null;
        }

        @Override
        protected void _formattingSdcard(OnFormattingListener listener) {
        }

        @Override
        protected Promise<HashMap<String, String>> _deletePlaybackNodes(ArrayList<PlaybackNode> nodes) {
            return null;
        }
    }

    /**
     * Paging: page 1, 2, ... of 20 with the end time fixed at the first page; an empty page ends it
     * and later scrolls ask nothing; refresh starts over. A past day runs from its 00:00:00 to its
     * 23:59:59; the calendar asks up to the day after.
     */
    @Test
    public void filterRules() throws Exception {
        Pages cam = new Pages();
        PlaybackNode n = new PlaybackNode("video/20200331", "101500.mp4", PlaybackNode.NodeType.Video);
        cam.pages.add(new ArrayList<>(Arrays.asList(n, n)));
        // Asks for page 1, which receives the two-node page.
        cam.listPlaybackByTimeOrder(false, false);
        // Asks for page 2, which is empty; the result is still 2, the nodes held so far, and the
        // empty page sets no-more.
        assertEquals(2, await(cam.listPlaybackByTimeOrder(false, true)).size());
        assertTrue(cam.isNoMoreNodeByTimeOrder());
        // With no more pages, this call sends no query, so only 2 are recorded.
        cam.listPlaybackByTimeOrder(false, true);
        assertEquals(2, cam.queries.size());
        // Page 1 of size 20, from start time 0.
        assertEquals("1 20 0", cam.queries.get(0).get("page") + " " + cam.queries.get(0).get("pagesize") + " " + cam.queries.get(0).get("starttime"));
        assertEquals("2", cam.queries.get(1).get("page"));
        // Page 2 reuses page 1's end time, so recordings added later do not shift the pages.
        assertEquals(cam.queries.get(0).get("endtime"), cam.queries.get(1).get("endtime"));
        cam.pages.add(new ArrayList<>(Arrays.asList(n)));
        // Starting over asks page 1 again, gets the one-node page and clears no-more.
        assertEquals(1, await(cam.listPlaybackByTimeOrder(true, false)).size());
        assertEquals("1", cam.queries.get(2).get("page"));
        assertFalse(cam.isNoMoreNodeByTimeOrder());

        Date day = new SimpleDateFormat("yyyyMMddHHmm").parse("202003311015");
        cam.listPlaybackByDate(true, false, day);
        // 10:15 on 31 March gives the whole day, 00:00:00 to 23:59:59.
        assertEquals("20200331000000 20200331235959", cam.queries.get(3).get("starttime") + " " + cam.queries.get(3).get("endtime"));
        cam.listDateWithPlayback(null, day);
        // The calendar query runs from 0 to the day after the given one, 20200401.
        assertEquals("0 20200401", cam.queries.get(4).get("starttime") + " " + cam.queries.get(4).get("endtime"));
    }
}
