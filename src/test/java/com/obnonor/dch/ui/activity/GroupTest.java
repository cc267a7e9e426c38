/*
 * Drives the group features of the home screen through Robolectric and checks each result against
 * the groups the cloud keeps for the demo account. Three flows are covered: creating a group from
 * the add cell, editing one group's members, picture and name, and reordering and deleting groups
 * on the grid. Sign-in, page lookup, touches and waits come from MainActivityTest's static
 * helpers, which share one MainActivity, so signIn must run before page() or settle() is used.
 * Groups and devices the tests change on the cloud are put back in finally blocks through
 * otherPhone calls. Child activities are built from the intents the app recorded, and their
 * results are handed back by hand.
 */
package com.obnonor.dch.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.Start;
import com.obnonor.dch.group.MDGroup;
import com.obnonor.dch.ui.config.BGImageConfig;
import com.obnonor.dch.ui.config.GroupImageConfig;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;

import static com.obnonor.dch.ui.activity.MainActivityTest.answer;
import static com.obnonor.dch.ui.activity.MainActivityTest.close;
import static com.obnonor.dch.ui.activity.MainActivityTest.cloud;
import static com.obnonor.dch.ui.activity.MainActivityTest.dialogMessage;
import static com.obnonor.dch.ui.activity.MainActivityTest.drag;
import static com.obnonor.dch.ui.activity.MainActivityTest.dragEvent;
import static com.obnonor.dch.ui.activity.MainActivityTest.find;
import static com.obnonor.dch.ui.activity.MainActivityTest.longPress;
import static com.obnonor.dch.ui.activity.MainActivityTest.next;
import static com.obnonor.dch.ui.activity.MainActivityTest.otherPhone;
import static com.obnonor.dch.ui.activity.MainActivityTest.page;
import static com.obnonor.dch.ui.activity.MainActivityTest.pullToRefresh;
import static com.obnonor.dch.ui.activity.MainActivityTest.row;
import static com.obnonor.dch.ui.activity.MainActivityTest.settle;
import static com.obnonor.dch.ui.activity.MainActivityTest.signIn;
import static com.obnonor.dch.ui.activity.MainActivityTest.texts;
import static com.obnonor.dch.ui.activity.MainActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.CloudStandIn.DEMO_EMAIL;
import static standin.CloudStandIn.DEMO_PASSWORD;

/** Groups from the group page, kept by the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GroupTest {

    @After
    public void leaveHome() {
        close();
    }

    /**
     * Matches on the nickname among the demo account's groups and returns null when none matches;
     * the cleanup blocks rely on that null to skip removal.
     */
    private static JSONObject cloudGroup(String name) {
        return find(cloud().groups(DEMO_EMAIL), "nickname", name);
    }

    /** A group another phone added: its id. */
    private static int addGroup(String name, String devices) throws Exception {
        // The form is built by plain concatenation, so the name must not need URL encoding; only
        // the devices JSON, with its braces and quotes, is encoded. The colour and image fields
        // are fixed, and the id is read from the data object otherPhone returns.
        return otherPhone("/group/add", "nickname=" + name + "&color=Blue&image_type=1&image_value=201&devices="
                + URLEncoder.encode(devices, "UTF-8")).getInt("group_id");
    }

    /** Taps a cell of the group page's grid and opens the GroupDetailActivity it starts. */
    private static GroupDetailActivity openCell(int index) throws Exception {
        // getChildAt reaches only laid-out cells, so index must be a cell on screen; callers pass
        // the last (add) cell or cell 2.
        GridView grid = page().findViewById(R.id.grid_group_view);
        grid.performItemClick(grid.getChildAt(index), index, 0);
        // next waits for an intent started for this class; setup then runs the new activity
        // through create, start and resume.
        GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class, next(GroupDetailActivity.class)).setup().get();
        Start.until(() -> true, 10);
        return detail;
    }

    /** A finger held on a grid or list cell until the long press fires. */
    private static void hold(AbsListView list, int index) {
        // The touch lands 20 px inside the cell's top-left corner; getLeft and getTop are in the
        // list's coordinates, which are also what dispatchTouchEvent on the list expects.
        View c = list.getChildAt(index);
        touch(list, MotionEvent.ACTION_DOWN, c.getLeft() + 20, c.getTop() + 20);
        // Advancing the main looper past the long-press timeout, plus 200 ms, lets the long-press
        // callback posted on ACTION_DOWN run before the finger is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        touch(list, MotionEvent.ACTION_UP, c.getLeft() + 20, c.getTop() + 20);
        settle();
    }

    /** Drags the list's row with a long press onto another row's place and drops it there. */
    private static void dragOnto(AbsListView list, int to) throws Exception {
        // The four drag events a real drag delivers are sent straight to the list, all at a point
        // 20 px inside the target cell. The drag must already have been started by hold, as both
        // callers do first.
        View target = list.getChildAt(to);
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED})
            list.dispatchDragEvent(dragEvent(action, target.getLeft() + 20, target.getTop() + 20));
        settle();
    }

    /**
     * Create: the page's "add" cell opens GroupDetailActivity with ExtraGroupId -1; an icon from
     * SelectIconActivity, two devices from SelectDeviceActivity and the name go to /group/add when
     * leaving, and the new group shows on the page.
     */
    @Test
    public void aNewGroupIsAddedWithIconAndMembers() throws Exception {
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        GridView grid = page().findViewById(R.id.grid_group_view);
        // Holds the latest intent the detail screen started for a result; it is reused for the
        // icon picker and then for the device picker.
        Intent[] started = new Intent[1];
        GroupDetailActivity add = openCell(grid.getAdapter().getCount() - 1);
        // The default of 0 makes a missing extra fail, since the add cell must pass -1.
        assertEquals(-1, add.getIntent().getIntExtra(GroupDetailActivity.EXTRA_GROUP_ID, 0));
        try {
            add.findViewById(R.id.button_photo).performClick();
            // The dialog's first item leads to the icon picker, which is then built from the
            // intent it started.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            started[0] = shadowOf(add).getNextStartedActivityForResult().intent;
            SelectIconActivity icons = Robolectric.buildActivity(SelectIconActivity.class, started[0]).setup().get();
            GridView iconGrid = icons.findViewById(R.id.grid_icon_view);
            // Position 3 is chosen, and the save check below expects GroupIcon.values()[3], so the
            // icon grid's order must match that enum's order.
            iconGrid.performItemClick(iconGrid.getChildAt(3), 3, 0);
            // The two activities are built separately, so the picker's result code and data are
            // delivered to the detail screen with receiveResult.
            shadowOf(add).receiveResult(started[0], shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());

            ListView members = add.findViewById(R.id.device_detail_list);
            // The member list's last row is the add-devices row; the edit test's expected texts
            // end with it as well.
            members.getChildAt(members.getChildCount() - 1).performClick();
            started[0] = shadowOf(add).getNextStartedActivityForResult().intent;
            SelectDeviceActivity select = Robolectric.buildActivity(SelectDeviceActivity.class, started[0]).setup().get();
            ListView devices = select.findViewById(R.id.device_list);
            for (String name : new String[] {"Living Room Plug", "Front Door"}) {
                View r = row(devices, name);
                // Each row is clicked by its adapter position, found from the shown row that holds
                // the name.
                devices.performItemClick(r, devices.getPositionForView(r), 0);
            }
            shadowOf(select).clickMenuItem(R.id.action_done);
            shadowOf(add).receiveResult(started[0], shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
            Start.until(() -> texts(members).containsAll(List.of("Living Room Plug", "Front Door")), 5000);
            // The manager's lists are reloaded and awaited before leaving, then the looper is
            // settled.
            CameraTest.await(MDManager.getInstance().refreshAllLists());
            settle();

            ((TextView) add.findViewById(R.id.icon_title_edit_text)).setText("Bedroom");
            // The Up button leaves the screen; the save runs then, and the group exists on the
            // cloud only after the activity is finishing.
            shadowOf(add).clickMenuItem(android.R.id.home);
            Start.until(add::isFinishing, 10000);
            JSONObject saved = cloudGroup("Bedroom");
            GroupImageConfig.GroupIcon icon = GroupImageConfig.GroupIcon.values()[3];
            // The group's colour must be the background colour tied to the chosen icon.
            assertEquals(GroupImageConfig.getBGColor(icon).getColorString(), saved.getString("color"));
            // The comparison is on the exact JSON text, so the key order of the stored image
            // object matters.
            assertEquals("{\"type\":1,\"value\":\"" + icon.getId() + "\"}", saved.getJSONObject("image").toString());
            // The plug is stored with its did only, while Front Door is stored as demo-gateway
            // with vm_mg_id "1"; the picked order is kept.
            assertEquals("[{\"did\":\"demo-plug\"},{\"did\":\"demo-gateway\",\"vm_mg_id\":\"1\"}]", saved.getString("devices"));
            settle();
            assertTrue(texts(page()).contains("Bedroom"));
        } finally {
            // The group is looked up again rather than by id, because a failure before saving
            // leaves no id; the null check keeps cleanup from throwing then.
            if (cloudGroup("Bedroom") != null)
                otherPhone("/group/remove", "group_id=" + cloudGroup("Bedroom").getInt("group_id"));
        }
    }

    /**
     * Edit: the members the cloud lists (a virtual device by vm_mg_id, an unknown did left out);
     * a member needing firmware prompts for the upgrade, another opens its device; a long press
     * reorders the members, a swipe removes one (/group/update_devices); a gallery photo, cropped
     * and given a colour, is uploaded; the new name goes out on leaving (/group/update).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aGroupIsEditedFromItsPage() throws Exception {
        // The original device is kept and restored in finally.
        JSONObject motion = cloud().getDevice("demo-motion");
        // Copying through toString leaves the kept original unchanged while the stored copy gets
        // firmware uptodate 2.
        cloud().putDevice(DEMO_EMAIL, new JSONObject(motion.toString()).put("firmware",
                new JSONObject(motion.getJSONObject("firmware").toString()).put("uptodate", 2)));
        // "gone" is a did the account does not have; the expected rows below leave it out.
        int id = addGroup("Study", "[{\"did\":\"demo-plug\"},{\"did\":\"demo-motion\"},{\"did\":\"gone\"},{\"did\":\"demo-gateway\",\"vm_mg_id\":\"1\"}]");
        try {
            ActivityController<MainActivity> home = signIn(DEMO_EMAIL, DEMO_PASSWORD);
            // The grid order is Living Room, Entrance, then the new group, so cell 2 is Study.
            GroupDetailActivity edit = openCell(2);
            ExpandableListView members = edit.findViewById(R.id.device_detail_list);
            // Each member shows its name followed by its firmware text where one applies; the
            // virtual Front Door has none, and the add-devices row comes last.
            assertEquals(List.of("Living Room Plug", edit.getString(R.string.new_firmware_available), "Hallway Motion",
                    edit.getString(R.string.firmware_migrate_require), "Front Door", edit.getString(R.string.add_devices)), texts(members));

            View r = row(members, "Hallway Motion");
            members.performItemClick(r, members.getPositionForView(r), 0);
            assertEquals(edit.getString(R.string.new_fw_available_upgrade), dialogMessage());
            // Two dialogs are confirmed before the cloud reports upgrade_status 1 for the motion
            // device.
            answer();
            answer();
            Start.until(() -> cloud().getDevice("demo-motion").optJSONObject("firmware").optInt("upgrade_status") == 1, 10000);
            r = row(members, "Living Room Plug");
            members.performItemClick(r, members.getPositionForView(r), 0);
            // A member with no firmware prompt opens its device screen directly.
            assertNotNull(next(DeviceDetailActivity.class));

            // A long press on the first member opens the reorder screen.
            longPress(members, 0);
            ResequenceDeviceActivity reorder = Robolectric.buildActivity(ResequenceDeviceActivity.class,
                    next(ResequenceDeviceActivity.class)).setup().get();
            settle();
            ListView rows = reorder.findViewById(R.id.resequence_list);
            hold(rows, 0);
            // Row 0 dropped on row 2 turns [plug, motion, gateway] into [motion, gateway, plug],
            // which the wait below expects on the cloud.
            dragOnto(rows, 2);
            shadowOf(reorder).clickMenuItem(R.id.action_done);
            Start.until(() -> cloudGroup("Study").optString("devices").equals(
                    "[{\"did\":\"demo-motion\"},{\"did\":\"demo-gateway\",\"vm_mg_id\":\"1\"},{\"did\":\"demo-plug\"}]"), 10000);
            settle();
            View door = row(members, "Front Door");
            float y = door.getTop() + door.getHeight() / 2f;
            // The finger moves left 380 px across the Front Door row (from width-20 to width-400),
            // then taps 10 px from the right edge where the delete button shows. No confirmation
            // dialog follows here.
            drag(members, members.getWidth() - 20, y, members.getWidth() - 400, y);
            touch(members, MotionEvent.ACTION_DOWN, members.getWidth() - 10, y);
            touch(members, MotionEvent.ACTION_UP, members.getWidth() - 10, y);
            Start.until(() -> cloudGroup("Study").optString("devices").equals("[{\"did\":\"demo-motion\"},{\"did\":\"demo-plug\"}]"), 10000);
            settle();
            // The removed member must be gone from the shown rows.
            assertEquals(null, row(members, "Front Door"));

            edit.findViewById(R.id.button_photo).performClick();
            // The dialog's second item opens the gallery picker, checked by its ACTION_PICK
            // action.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            // A JPEG written to the cache directory is returned as the picked file, then cropped
            // and given a colour by the next two helpers.
            shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(AccountTest.jpeg(new File(edit.getCacheDir(), "g.jpg")))));
            AccountTest.crop(edit);
            colour(edit);
            // Image type 0 marks an uploaded photo; its value is the key the upload is read back
            // by.
            Start.until(() -> cloudGroup("Study").optJSONObject("image").optInt("type") == 0, 10000);
            // colour() picks BGColor id 1, and that id is what the cloud must store.
            assertEquals(BGImageConfig.BGColor.fromId(1).getColorString(), cloudGroup("Study").getString("color"));
            byte[] uploaded = cloud().uploaded(cloudGroup("Study").getJSONObject("image").getString("value"));
            // The uploaded bytes must decode to a bitmap 100 pixels wide.
            assertEquals(100, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());

            ((TextView) edit.findViewById(R.id.icon_title_edit_text)).setText("Reading Room");
            shadowOf(edit).clickMenuItem(android.R.id.home);
            // Unlike creation, leaving an existing group finishes the activity at once; the update
            // follows in the background.
            assertTrue(edit.isFinishing());
            // Both the cloud and the manager's own copy of the group must carry the new name
            // before the page is checked.
            Start.until(() -> cloudGroup("Reading Room") != null
                    && MDManager.getInstance().getGroup(id).getName().equals("Reading Room"), 10000);
            // Pausing and resuming the home screen makes its group page show the renamed group.
            home.pause().resume();
            settle();
            assertTrue(texts(page()).contains("Reading Room"));
        } finally {
            otherPhone("/group/remove", "group_id=" + id);
            // Undoes the firmware change on the motion device made at the start.
            cloud().putDevice(DEMO_EMAIL, motion);
        }
    }

    /**
     * The group page: a long press starts edit mode, a dragged cell changes the order and Done
     * sends it (MDCloud.sortGroup); a cell's delete button removes its group (/group/remove); a
     * refresh shows what the cloud kept.
     */
    @Test
    public void groupsAreReorderedAndDeletedOnTheGroupPage() throws Exception {
        // The group is created with an empty member list.
        int id = addGroup("Study", "[]");
        try {
            signIn(DEMO_EMAIL, DEMO_PASSWORD);
            GridView grid = page().findViewById(R.id.grid_group_view);
            // The page shows its title, the three groups in cloud order, and the add cell last.
            assertEquals(List.of("Groups", "Living Room", "Entrance", "Study", grid.getContext().getString(R.string.add_new_group)), texts(page()));
            // The first hold starts edit mode, and the second starts dragging cell 1 (Entrance).
            // Dropping it on cell 0 swaps it with Living Room, and in edit mode the title area
            // shows Done and the add cell is hidden.
            hold(grid, 0);
            hold(grid, 1);
            dragOnto(grid, 0);
            assertEquals(List.of("Groups", "Done", "Entrance", "Living Room", "Study"), texts(page()));
            // Cell 2 is Study, whose delete button removes it on the cloud.
            grid.getChildAt(2).findViewById(R.id.imageview_delete).performClick();
            Start.until(() -> cloudGroup("Study") == null, 10000);
            settle();
            // Done sends the new order, after which the cloud lists Entrance first.
            page().findViewById(R.id.main_fake_action_txt_done).performClick();
            Start.until(() -> cloud().groups(DEMO_EMAIL).get(0).optString("nickname").equals("Entrance"), 10000);
            // The old group object is kept to show that, after the refresh replaces it, it is no
            // longer registered on the EventBus.
            MDGroup before = MDManager.getInstance().getGroupListCopy().get(0);
            pullToRefresh();
            Start.until(() -> texts(page()).equals(List.of("Groups", "Entrance", "Living Room", grid.getContext().getString(R.string.add_new_group))), 10000);
            // The groups read again replace the old ones, which no longer follow device removals.
            assertFalse(EventBus.getDefault().isRegistered(before));
        } finally {
            if (cloudGroup("Study") != null)
                otherPhone("/group/remove", "group_id=" + id);
            // Resets the group order the cloud keeps after the drag changed it.
            otherPhone("/group/update_sortable", "sortable=1,2");
        }
    }

    /** Picks the first row's second colour in the SelectColorActivity the app started for a result and hands it back. */
    public static void colour(Activity from) {
        // The calling screen must have just started the colour picker for a result; that intent
        // builds SelectColorActivity.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        SelectColorActivity colours = Robolectric.buildActivity(SelectColorActivity.class, intent).setup().get();
        ((ViewGroup) ((ViewGroup) colours.findViewById(R.id.color_table)).getChildAt(0)).getChildAt(1).performClick();
        shadowOf(colours).clickMenuItem(R.id.action_done);
        // The picker's result is handed back to the calling screen by hand.
        shadowOf(from).receiveResult(intent, shadowOf(colours).getResultCode(), shadowOf(colours).getResultIntent());
    }
}
