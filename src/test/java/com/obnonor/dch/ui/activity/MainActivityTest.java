/*
 * Tests the demo account's home screen through Robolectric and holds the static helpers GroupTest
 * imports. signIn launches the app, signs in, and keeps the resulting MainActivity and its
 * controller in static fields. settle, page, texts and swipeDelete all use that instance, so
 * signIn must come first, and close ends it. Tests compare the screen and MDManager's lists with
 * what the cloud from Hosts keeps. otherPhone changes the cloud as a second client would, and
 * finally blocks undo those changes. Touch, drag and long-press helpers build event sequences by
 * hand and advance the main looper's clock.
 */
package com.obnonor.dch.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.Start;
import com.obnonor.dch.StartTest;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.ui.JazzyViewPager;
import com.obnonor.dch.ui.adapter.MainAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.CloudStandIn;
import standin.Hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.CloudStandIn.DEMO_EMAIL;
import static standin.CloudStandIn.DEMO_PASSWORD;

/** The home screen of the demo account, and the rules its lists rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {
    /**
     * The fields are static so helpers called from other test classes reach the same activity.
     * close resets only the controller and leaves sHome pointing at the last home.
     */
    private static ActivityController<MainActivity> sController;
    private static MainActivity sHome;

    /** Signs in through SignInActivity (in a fresh process) and opens the MainActivity it starts. */
    public static ActivityController<MainActivity> signIn(String email, String password) throws Exception {
        // Any earlier home is destroyed first, so only one MainActivity and its timers exist at a
        // time.
        close();
        Activity signIn = StartTest.launch();
        ((TextView) signIn.findViewById(R.id.signin_email)).setText(email);
        ((TextView) signIn.findViewById(R.id.signin_pwd)).setText(password);
        signIn.findViewById(R.id.signin_confirm).performClick();
        // next waits up to 10 s for the MainActivity intent that sign-in starts; setup runs
        // create, start and resume.
        sController = Robolectric.buildActivity(MainActivity.class, next(MainActivity.class)).setup();
        sHome = sController.get();
        settle();
        return sController;
    }

    /** Leaves the home screen, so its 5-minute list timer stops with the test. */
    @After
    public void leaveHome() {
        close();
    }

    static void close() {
        // The controller is taken through pause, stop and destroy in lifecycle order; the null
        // check lets close run when no sign-in happened or when it is called twice.
        if (sController != null)
            sController.pause().stop().destroy();
        sController = null;
    }

    static Intent next(Class<?> cls) throws InterruptedException {
        return Start.next(cls, 10000);
    }

    /** A second of the phone's time, the screen drawn each frame (which ends page scrolls). */
    static void settle() {
        // 60 steps of 17 ms advance the looper by 1020 ms. Each step draws the decor view onto a
        // canvas backed by a 1×1 bitmap, so the pixels themselves are discarded.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            sHome.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
    }

    static View page() {
        return page(sHome);
    }

    static View page(MainActivity main) {
        JazzyViewPager pager = main.findViewById(R.id.jazzy_pager);
        // The current page is the view of the fragment the adapter returns for the pager's current
        // item.
        return ((MainAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    static void nextPage() {
        // The right arrow moves one page on; settle lets the page change finish before the new
        // page is read.
        page().findViewById(R.id.img_actionbar_right).performClick();
        settle();
    }

    static ExpandableListView deviceList() {
        // The device list is the page after the current one; after a demo sign-in the groups page
        // is shown, so this reaches the devices page only when called straight after signIn.
        nextPage();
        return page().findViewById(R.id.list);
    }

    /** The shown texts of a view tree. */
    static List<String> texts(View v) {
        List<String> all = new ArrayList<>();
        // A view that is not VISIBLE adds nothing, and neither do any of its children. The walk is
        // depth-first, with a parent's text before its children's.
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView)
            all.add(((TextView) v).getText().toString());
        for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            all.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return all;
    }

    static String text(View v, int id) {
        // The view must contain a TextView with that id; otherwise the cast or getText fails.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The list's shown row holding that text, or null. */
    static View row(ListView list, String text) {
        // Only children currently laid out are searched, so a row scrolled off screen returns
        // null; swipeDelete scrolls first for that reason.
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        return null;
    }

    static void touch(View v, int action, float x, float y) {
        // The down time and event time are both now, and the meta state is 0. Coordinates are in
        // v's own space, and the event is recycled once dispatched.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger dragged over the view from one point to another. */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        // Ten moves split the path evenly. For example, on the 720 px wide screen (360dp at
        // xhdpi), a swipe from 700 to 320 steps 38 px each time.
        for (int i = 1; i <= 10; i++)
            touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
        settle();
    }

    static void pullToRefresh() {
        View refresh = page().findViewById(R.id.refresh_view);
        // The finger moves down from 20 px below the refresh view's top to 20 px above its bottom,
        // at x=100.
        drag(refresh, 100, 20, 100, refresh.getHeight() - 20);
    }

    static void longPress(ListView list, int index) {
        // The touch is at x=100, 20 px below the row's top. Unlike GroupTest's hold, no settle
        // follows the release.
        float y = list.getChildAt(index).getTop() + 20;
        touch(list, MotionEvent.ACTION_DOWN, 100, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        touch(list, MotionEvent.ACTION_UP, 100, y);
    }

    /** Swipes the row showing that name left, taps the delete button it shows, then "yes". */
    static void swipeDelete(ExpandableListView list, String name) {
        // Scrolling to the last item lays out rows near the end of the list, such as devices added
        // after the seed ones, so row() can find them.
        list.setSelection(list.getCount() - 1);
        settle();
        View row = row(list, name);
        float y = row.getTop() + row.getHeight() / 2f;
        drag(list, list.getWidth() - 20, y, list.getWidth() - 400, y);
        // After the 380 px swipe left, this tap 10 px from the right edge hits the delete button
        // the row reveals.
        touch(list, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y);
        touch(list, MotionEvent.ACTION_UP, list.getWidth() - 10, y);
        settle();
        assertEquals(sHome.getString(R.string.alert_remove_device_message), dialogMessage());
        answer();
    }

    static String dialogMessage() {
        // The latest dialog must exist, or this fails.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void answer() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reset clears the latest dialog, so a later getLatestAlertDialog returns null until a
        // new dialog shows; the removal test waits on exactly that.
        ShadowAlertDialog.reset();
        settle();
    }

    static CloudStandIn cloud() {
        // Hosts.start runs before every access to the cloud.
        Hosts.start();
        return Hosts.cloud();
    }

    /** An offline plug added to the demo account (removing it leaves the seed as it was). */
    static void spareDevice(String did, String name) throws Exception {
        JSONObject d = cloud().getDevice("demo-plug-basic");
        // Each spare copy is made offline, and its MAC ends in the name's length: "Spare Plug"
        // gives "…:09:010" and "Gone Plug" gives "…:09:09", so the two spares get different
        // addresses.
        cloud().putDevice(DEMO_EMAIL, d.put("did", did).put("mac", "02:00:00:00:09:0" + name.length()).put("nickname", name).put("online", 0));
    }

    /** A call another phone of the account makes to the cloud; the answer's data. */
    static JSONObject otherPhone(String path, String form) throws Exception {
        // Writing to the connection after setDoOutput makes HttpURLConnection send a POST to the
        // cloud's /mobile/v1 API.
        HttpURLConnection c = (HttpURLConnection) new URL(cloud().baseUrl() + "/mobile/v1" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Any path not starting with /user/sign (sign-in or sign-up) first signs in through a
        // nested call and sends that token, so each such call signs in anew.
        if (!path.startsWith("/user/sign"))
            c.setRequestProperty("token", otherPhone("/user/signin", "email=" + DEMO_EMAIL + "&passwd=" + DEMO_PASSWORD).getString("token"));
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // The whole body is read, and only its "data" object is returned; an error status makes
        // getInputStream throw.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
    }

    static JSONObject find(List<JSONObject> items, String key, String value) {
        // The first item whose value for the key equals the given one is returned, or null when
        // none does.
        for (JSONObject item : items)
            if (value.equals(item.optString(key)))
                return item;
        return null;
    }

    static MDDevice device(String did) {
        // Searches a copy of the manager's device list, so the manager's own list is not touched.
        for (MDDevice d : MDManager.getInstance().getDeviceListCopy())
            if (d.getDeviceID().equals(did))
                return d;
        return null;
    }

    /**
     * The cloud's device ids in the order it keeps them; the reorder test compares this with
     * appOrder.
     */
    static List<String> cloudOrder() {
        List<String> dids = new ArrayList<>();
        for (JSONObject d : cloud().devices(DEMO_EMAIL))
            dids.add(d.optString("did"));
        return dids;
    }

    static List<String> appOrder() {
        List<String> dids = new ArrayList<>();
        for (MDDevice d : MDManager.getInstance().getDeviceListCopy())
            dids.add(d.getDeviceID());
        return dids;
    }

    @Test
    public void homePagesSideMenuAndPullToRefresh() throws Exception {
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        JazzyViewPager pager = sHome.findViewById(R.id.jazzy_pager);
        // Pages change only from code: the right arrow goes round groups, devices, rules, groups.
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        // Four pages are visited, and the last shows groups again; the check after the loop
        // expects page 3 and page 0 to be the same item.
        String[] shown = {"Entrance", "Desk Lamp", "Water alarm", "Entrance"};
        for (int i = 0; i < shown.length; i++) {
            assertEquals(i, pager.getCurrentItem());
            assertTrue(texts(page()).contains(shown[i]));
            nextPage();
        }
        assertSame(pager.getAdapter().instantiateItem(pager, 0), pager.getAdapter().instantiateItem(pager, 3));

        // Side menu: the account's name, e-mail and picture, its entries, the third-party section.
        page().findViewById(R.id.img_actionbar_left).performClick();
        settle();
        assertEquals("Alex Demo", text(sHome.getWindow().getDecorView(), R.id.user_name));
        assertEquals(DEMO_EMAIL, text(sHome.getWindow().getDecorView(), R.id.user_email));
        assertNotNull(((ImageView) sHome.findViewById(R.id.user_picture)).getDrawable());
        View thirdParty = sHome.findViewById(R.id.sidemenu_3rd_list_content);
        // Two taps on the third-party header show its list and then hide it again.
        sHome.findViewById(R.id.sidemenu_3rd).performClick();
        assertEquals(View.VISIBLE, thirdParty.getVisibility());
        sHome.findViewById(R.id.sidemenu_3rd).performClick();
        assertEquals(View.GONE, thirdParty.getVisibility());
        sHome.findViewById(R.id.sidemenu_user_profile).performClick();
        assertNotNull(next(UserProfileActivity.class));
        sHome.findViewById(R.id.sidemenu_ifttt).performClick();
        assertNotNull(next(IftttDetailActivity.class));
        sHome.findViewById(R.id.sidemenu_add_device).performClick();
        // Adding a device without Wi-Fi shows a message instead of starting setup.
        assertEquals(sHome.getString(R.string.no_wifi_connect_msg), dialogMessage());
        answer();

        // Pull to refresh on each page brings what another phone changed meanwhile.
        JSONObject motion = cloud().getDevice("demo-motion");
        // The rule and group ids are read before any change so the finally block can undo both.
        int door = find(cloud().policies(DEMO_EMAIL), "policy_name", "Door opened").getInt("policy_index");
        int entrance = find(cloud().groups(DEMO_EMAIL), "nickname", "Entrance").getInt("group_id");
        try {
            cloud().putDevice(DEMO_EMAIL, new JSONObject(motion.toString()).put("nickname", "Stair Motion"));
            pullToRefresh();
            Start.until(() -> texts(page()).contains("Stair Motion"), 10000);

            otherPhone("/policy/update_policy_enable", "policy_index=" + door + "&policy_enable=1");
            nextPage();
            ListView rules = page().findViewById(R.id.policy_list);
            // The rule starts disabled here and is expected to turn on only after the refresh
            // brings the cloud's change.
            assertFalse(row(rules, "Door opened").findViewById(R.id.imgIconStatus).isSelected());
            pullToRefresh();
            Start.until(() -> row(rules, "Door opened").findViewById(R.id.imgIconStatus).isSelected(), 10000);

            otherPhone("/group/update", "group_id=" + entrance + "&nickname=Front Hall");
            nextPage();
            pullToRefresh();
            Start.until(() -> texts(page()).contains("Front Hall"), 10000);
        } finally {
            cloud().putDevice(DEMO_EMAIL, motion);
            otherPhone("/policy/update_policy_enable", "policy_index=" + door + "&policy_enable=0");
            otherPhone("/group/update", "group_id=" + entrance + "&nickname=Entrance");
        }
    }

    /** An account with nothing: each page shows only its "add" row; no group starts on the rules. */
    @Test
    public void emptyAccountShowsTheAddRows() throws Exception {
        // nanoTime makes each run's address new, so sign-up never meets an existing account.
        String email = "empty" + System.nanoTime() + "@home.example";
        otherPhone("/user/signup", "email=" + email + "&password=empty123&country_code=GB&first_name=E&last_name=M");
        signIn(email, "empty123");
        // With nothing on the account, the home opens on page 2, the rules page.
        assertEquals(2, ((JazzyViewPager) sHome.findViewById(R.id.jazzy_pager)).getCurrentItem());
        assertEquals(List.of("Rules", "Add"), texts(page()));
        nextPage();
        assertEquals(List.of("Groups", sHome.getString(R.string.add_new_group)), texts(page()));
        nextPage();
        assertEquals(List.of("Devices", sHome.getString(R.string.add_new_device)), texts(page()));
    }

    @Test
    public void aboutOpensFromTheSideMenu() throws Exception {
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        page().findViewById(R.id.img_actionbar_left).performClick();
        sHome.findViewById(R.id.sidemenu_about).performClick();
        Activity about = Robolectric.buildActivity(AboutActivity.class, next(AboutActivity.class)).setup().get();
        assertTrue(texts(about.getWindow().getDecorView()).containsAll(List.of("About", "Home", "Version 1.0")));
    }

    @Test
    public void deviceListShowsEachDeviceAndATapOpensItsScreenByType() throws Exception {
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        ExpandableListView list = deviceList();
        List<JSONObject> devices = cloud().devices(DEMO_EMAIL);
        assertEquals(devices.size(), list.getExpandableListAdapter().getGroupCount());
        for (int i = 0; i < devices.size(); i++) {
            // Rows are built straight from the adapter, so every device is checked, including
            // those not on screen.
            View row = list.getExpandableListAdapter().getGroupView(i, false, null, list);
            MDDevice device = MDManager.getInstance().getDeviceListCopy().get(i);
            assertEquals(devices.get(i).getString("nickname"), text(row, R.id.node_title));
            assertNotNull(((ImageView) row.findViewById(R.id.node_icon)).getDrawable());
            // A status string id of -1 means the device has no status text to compare.
            if (device.getStatusStringId() != -1)
                assertEquals(sHome.getString(device.getStatusStringId()), text(row, R.id.status));
            // The power button shows exactly for models whose name starts with DSP-.
            assertEquals(devices.get(i).getString("model").startsWith("DSP-"), row.findViewById(R.id.power_button).getVisibility() == View.VISIBLE);
        }

        // Each did is paired by index with the screen a tap on its row must open.
        String[] dids = {"demo-cam-935", "demo-gateway", "demo-meter", "demo-plug"};
        Class<?>[] screens = {CamLiveActivity.class, DeviceInfoActivity.class, CTClampActivity.class, DeviceDetailActivity.class};
        for (int i = 0; i < dids.length; i++) {
            String did = dids[i];
            Start.until(() -> device(did).isOnline(), 20000);
            // Selecting the device's group by its place in the app's order scrolls its row into
            // view, so row() can find it.
            list.setSelectedGroup(appOrder().indexOf(did));
            settle();
            View row = row(list, device(did).getDisplayName());
            list.performItemClick(row, list.getPositionForView(row), 0);
            assertNotNull(next(screens[i]));
        }
    }

    /**
     * Removal: after "yes" the cloud removes the device, then the row goes. When the cloud refuses
     * (another phone removed it) the row stays and the user is asked to try again; a refresh then
     * drops it.
     */
    @Test
    public void swipeRemovesADeviceOnlyWhenTheCloudDoes() throws Exception {
        spareDevice("w2-spare", "Spare Plug");
        spareDevice("w2-gone", "Gone Plug");
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        ExpandableListView list = deviceList();
        swipeDelete(list, "Spare Plug");
        Start.until(() -> row(list, "Spare Plug") == null, 10000);
        assertNull(cloud().getDevice("w2-spare"));

        // Another client removes this device first, so the app's later removal is refused.
        otherPhone("/device/remove", "did=w2-gone");
        swipeDelete(list, "Gone Plug");
        // The wait works because answer() reset the previous dialog.
        Start.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        assertEquals(sHome.getString(R.string.please_try_again), dialogMessage());
        answer();
        assertNotNull(row(list, "Gone Plug"));
        // The list is scrolled back to the top before pulling to refresh.
        list.setSelection(0);
        settle();
        pullToRefresh();
        Start.until(() -> device("w2-gone") == null, 10000);
    }

    /**
     * Order: a long-press opens the reorder screen; the order dragged there goes to the cloud and
     * the list. A refresh takes the cloud's order (here one another phone set).
     */
    @Test
    public void longPressReordersTheDevicesAndARefreshTakesTheCloudsOrder() throws Exception {
        List<String> before = cloudOrder();
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        ExpandableListView list = deviceList();
        longPress(list, 0);
        ResequenceDeviceActivity reorder = Robolectric.buildActivity(ResequenceDeviceActivity.class,
                next(ResequenceDeviceActivity.class)).setup().get();
        settle();
        try {
            // The first device dragged onto the third row and dropped there.
            ListView rows = reorder.findViewById(R.id.resequence_list);
            longPress(rows, 0);
            float y = rows.getChildAt(2).getTop() + 20;
            for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED})
                rows.dispatchDragEvent(dragEvent(action, 100, y));
            shadowOf(reorder).clickMenuItem(R.id.action_done);
            List<String> after = new ArrayList<>(before);
            // Moving the first id to index 2 turns [a, b, c, d] into [b, c, a, d], the order a
            // drop on the third row gives.
            after.add(2, after.remove(0));
            Start.until(() -> cloudOrder().equals(after) && appOrder().equals(after), 10000);
            assertTrue(reorder.isFinishing());
            settle();
            assertEquals(device(after.get(0)).getDisplayName(), text(list.getChildAt(0), R.id.node_title));

            // A sortable list naming one device puts it first; the wait then expects the app to
            // take the cloud's whole order.
            otherPhone("/device/update_sortable", "sortable=demo-cam-2530");
            pullToRefresh();
            Start.until(() -> appOrder().equals(cloudOrder()) && appOrder().get(0).equals("demo-cam-2530"), 10000);
            settle();
            assertEquals("Porch Camera", text(list.getChildAt(0), R.id.node_title));
        } finally {
            // Restores the cloud's original device order.
            otherPhone("/device/update_sortable", "sortable=" + String.join(",", before));
        }
    }

    /** updateAllLists, run on resume and by MainActivity's 5-minute timer, asks the cloud only when due. */
    @Test
    public void listsRefreshOnResumeOnlyFiveMinutesAfterTheLastUpdate() throws Exception {
        ActivityController<MainActivity> home = signIn(DEMO_EMAIL, DEMO_PASSWORD);
        JSONObject motion = cloud().getDevice("demo-motion");
        cloud().putDevice(DEMO_EMAIL, new JSONObject(motion.toString()).put("nickname", "Stair Motion"));
        try {
            home.pause().resume();
            // After half a second the name is still the old one, which shows that resuming alone
            // did not reload the lists.
            Thread.sleep(500);
            settle();
            assertEquals("Hallway Motion", device("demo-motion").getDisplayName());
            // The manager's timer has run out: the next resume refreshes, once.
            Field due = MDManager.class.getDeclaredField("mDoListsUpdate");
            due.setAccessible(true);
            due.set(MDManager.getInstance(), true);
            home.pause().resume();
            Start.until(() -> device("demo-motion").getDisplayName().equals("Stair Motion"), 10000);
            // Right after that refresh, updateAllLists is expected to return null, because no new
            // request is due.
            assertNull(MDManager.getInstance().updateAllLists());
        } finally {
            cloud().putDevice(DEMO_EMAIL, motion);
        }
    }

    /** DragEvent has no public constructor: its hidden obtain(action, x, y, ...). */
    static DragEvent dragEvent(int action, float x, float y) throws Exception {
        // The first declared obtain whose first parameter is an int and which takes at least three
        // parameters is used; getDeclaredMethods has no fixed order.
        for (Method m : DragEvent.class.getDeclaredMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals("obtain") || types.length < 3 || types[0] != int.class)
                continue;
            Object[] args = new Object[types.length];
            for (int i = 0; i < args.length; i++)
                args[i] = types[i] == int.class ? 0 : types[i] == float.class ? 0f : types[i] == boolean.class ? false : null;
            args[0] = action;
            args[1] = x;
            args[2] = y;
            m.setAccessible(true);
            return (DragEvent) m.invoke(null, args);
        }
        throw new AssertionError("no DragEvent.obtain");
    }
}
