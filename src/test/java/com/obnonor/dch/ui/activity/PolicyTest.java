/*
 * Drives the rule page and the rule editor end to end. Each test signs in to the demo account,
 * opens a new or existing rule, picks a device and its event or action on set-up screens, and
 * checks the rules the cloud then holds. Started activities are not launched on their own here. So
 * each screen is built by hand from the intent its opener started for result, and confirm hands
 * each result back the same way, through the device picker when one was used. The fields carry
 * that chain between helpers: choose and edit set them and confirm reads them, so confirm must
 * follow one of those two. Both tests remove the rules they made in a finally block.
 */
package com.obnonor.dch.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.Start;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import static com.obnonor.dch.ui.activity.MainActivityTest.answer;
import static com.obnonor.dch.ui.activity.MainActivityTest.close;
import static com.obnonor.dch.ui.activity.MainActivityTest.cloud;
import static com.obnonor.dch.ui.activity.MainActivityTest.dialogMessage;
import static com.obnonor.dch.ui.activity.MainActivityTest.drag;
import static com.obnonor.dch.ui.activity.MainActivityTest.find;
import static com.obnonor.dch.ui.activity.MainActivityTest.next;
import static com.obnonor.dch.ui.activity.MainActivityTest.nextPage;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.CloudStandIn.DEMO_EMAIL;
import static standin.CloudStandIn.DEMO_PASSWORD;

/** The rule page and the rule editor, against the cloud and device stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PolicyTest {
    /**
     * Controller of the rule screen, kept so that confirm can pause and resume it around a
     * delivered result.
     */
    private ActivityController<PolicyDetailActivity> mDetail;
    /**
     * The device picker that choose built; edit sets it to null, which tells confirm to deliver
     * the set-up result straight to the rule screen.
     */
    private PolicySelectActorActivity mSelect;
    /**
     * The intent the rule screen started the device picker with; confirm returns the picker's
     * result under it.
     */
    private Intent mSelectIntent;
    /**
     * The intent that started the current set-up screen, whether from the picker or from the rule
     * screen.
     */
    private Intent mSetIntent;
    /**
     * Controller of the current set-up screen, kept so that a test can recreate it as a rotation
     * would.
     */
    private ActivityController<? extends Activity> mSetUp;

    /**
     * Runs after each test, failed ones included, through MainActivityTest.close.
     */
    @After
    public void leaveHome() {
        close();
    }

    /**
     * The demo account's rule with that name in the cloud, found by policy_name; the tests compare
     * it with null to wait for a rule to appear or go.
     */
    private static JSONObject cloudRule(String name) {
        return find(cloud().policies(DEMO_EMAIL), "policy_name", name);
    }

    /** Signs in and shows the rule page (groups, devices, rules). */
    private static ListView rulePage() throws Exception {
        // Two pages on from the one shown after sign-in is the rule list.
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        nextPage();
        nextPage();
        return page().findViewById(R.id.policy_list);
    }

    /** A rule's row, or the "add" footer, opens PolicyDetailActivity. */
    private void openDetail(ListView rules, View row) throws Exception {
        // Every row before the last is a rule and opens through the list's item click; the last is
        // the add footer, which takes a plain click and opens an empty rule.
        if (rules.getPositionForView(row) < rules.getAdapter().getCount() - 1)
            rules.performItemClick(row, rules.getPositionForView(row), 0);
        else
            row.performClick();
        // The list only records the start, so the rule screen is built from the intent it started
        // and brought to resumed.
        mDetail = Robolectric.buildActivity(PolicyDetailActivity.class, next(PolicyDetailActivity.class)).setup();
        Start.until(() -> true, 10);
    }

    /**
     * The trigger's or action's "add" icon, a device in PolicySelectActorActivity, then the set-up
     * screen it starts, once it lists the given event or action.
     */
    private Activity choose(int layout, String device, String shown) throws Exception {
        // The layout is the trigger or the responder area; its icon starts the device picker for
        // result.
        mDetail.get().findViewById(layout).findViewById(R.id.img_actor_icon).performClick();
        mSelectIntent = shadowOf(mDetail.get()).getNextStartedActivityForResult().intent;
        mSelect = Robolectric.buildActivity(PolicySelectActorActivity.class, mSelectIntent).setup().get();
        ListView devices = mSelect.findViewById(R.id.policy_select_actor_list);
        // A ListView has rows only for entries on screen, so the list moves one entry at a time
        // until the device's row shows or the entries run out.
        for (int i = 0; row(devices, device) == null && i < devices.getCount(); i++) {
            devices.setSelection(i);
            Start.until(() -> true, 10);
        }
        View r = row(devices, device);
        devices.performItemClick(r, devices.getPositionForView(r), 0);
        // The device's row starts the set-up screen for result from the picker, not from the rule
        // screen, which is why confirm relays through the picker.
        mSetIntent = shadowOf(mSelect).getNextStartedActivityForResult().intent;
        return setUp(mSetIntent, shown);
    }

    /** A reactor's icon in the rule opens PolicySetReactorActivity on it. */
    private Activity edit(String shown) throws Exception {
        // No picker in between: the rule screen started this set-up screen itself.
        mSelect = null;
        mDetail.get().findViewById(R.id.layout_responder).findViewById(R.id.img_actor_icon).performClick();
        mSetIntent = shadowOf(mDetail.get()).getNextStartedActivityForResult().intent;
        return setUp(mSetIntent, shown);
    }

    private Activity setUp(Intent intent, String shown) throws Exception {
        // The class comes from the intent, so one helper serves whichever set-up screen was chosen
        // for the device; the wait ends once its list shows the given event or action, meaning the
        // device's entries have loaded.
        mSetUp = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        Activity set = mSetUp.get();
        Start.until(() -> texts(set.findViewById(R.id.policy_setting_layout)).contains(shown), 10000);
        return set;
    }

    /** The set-up screen's row showing that text. */
    private static View item(Activity set, String text) {
        ViewGroup settings = set.findViewById(R.id.policy_setting_layout);
        // The search runs from the last row back, so where several rows contain the text the
        // lowest one is returned; finding none fails the test.
        for (int i = settings.getChildCount() - 1; i >= 0; i--)
            if (texts(settings.getChildAt(i)).contains(text))
                return settings.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    private static boolean checked(Activity set, String text) {
        // A row counts as chosen when its check icon is visible.
        return item(set, text).findViewById(R.id.policy_item_icon).getVisibility() == View.VISIBLE;
    }

    /** Taps a picker row (delay, view point, send to) and turns its wheel to the given entry. */
    private static void turn(Activity set, String shown, String tag, int to) throws Exception {
        // The tag names the dialog the row opens: TimePickerDialogFragment for the delay,
        // CameraPickerFragment for the view point and send-to rows.
        item(set, shown).performClick();
        Start.until(() -> set.getFragmentManager().findFragmentByTag(tag) != null, 10);
        DialogFragment picker = (DialogFragment) set.getFragmentManager().findFragmentByTag(tag);
        NumberPicker wheel = picker.getDialog().findViewById(R.id.numberPicker);
        int from = wheel.getValue();
        // A value set from code does not reach NumberPicker's change listener, so the picker
        // fragment is then told of the change directly, as a user's turn would tell it, before OK
        // takes it.
        wheel.setValue(to);
        ((NumberPicker.OnValueChangeListener) picker).onValueChange(wheel, from, to);
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.until(() -> true, 10);
    }

    /** Opens a picker row again and takes it as it opens. */
    private static void reopen(Activity set, String shown, String tag) throws Exception {
        // Accepts the wheel as it opens. The caller passes the text the row now shows, so this
        // also checks the earlier turn; for example, after the delay wheel goes to entry 1, the
        // row reads 5 seconds.
        item(set, shown).performClick();
        Start.until(() -> set.getFragmentManager().findFragmentByTag(tag) != null, 10);
        DialogFragment picker = (DialogFragment) set.getFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.until(() -> true, 10);
    }

    /** Next on the set-up screen; its result goes back through the picker to the rule. */
    private void confirm(Activity set) throws Exception {
        // Next sets the screen's result, which is read back below.
        set.findViewById(R.id.policy_setting_next).performClick();
        Activity to = mDetail.get();
        Intent result = shadowOf(set).getResultIntent();
        int code = shadowOf(set).getResultCode();
        Intent asked = mSetIntent;
        // When the picker started the set-up screen, its result first goes to the picker as the
        // answer to mSetIntent. The picker's own result then goes to the rule screen as the answer
        // to mSelectIntent.
        if (mSelect != null) {
            shadowOf(mSelect).receiveResult(mSetIntent, code, result);
            result = shadowOf(mSelect).getResultIntent();
            code = shadowOf(mSelect).getResultCode();
            asked = mSelectIntent;
        }
        // The rule screen gets the result between pause and resume, as it does on a phone when the
        // screen above it closes.
        mDetail.pause();
        shadowOf(to).receiveResult(asked, code, result);
        mDetail.resume();
        Start.until(() -> true, 10);
    }

    /**
     * Builds one device entry of a rule's notifier or reactor JSON up to its id field and leaves
     * the object open, so callers append their own fields and the closing brace; module_id is
     * fixed at "1" and vm_mg_id is empty. For example, key event_id and id motion_detected end the
     * text with "event_id":"motion_detected".
     */
    private static String actor(String did, String mac, String type, String subType, String key, String id) {
        return "{\"did\":\"" + did + "\",\"vm_mg_id\":\"\",\"mac\":\"" + mac + "\",\"module_id\":\"1\",\"module_type\":\""
                + type + "\",\"sub_type\":\"" + subType + "\",\"" + key + "\":\"" + id + "\"";
    }

    /**
     * The garage camera's reactor entry for one action id, closed with an empty action_desc and
     * the given delay_action.
     */
    private static String camera(String action, int delay) {
        return actor("demo-cam-8200", "020000000202", "Camera", "Camera Module", "action_id", action)
                + ",\"action_desc\":\"\",\"delay_action\":" + delay + "}";
    }

    /**
     * A rule with a sensor trigger and a plug action is made in the editor (event from
     * the device's GetEventSupport, action from its GetActionSupport, delay, name, notification),
     * added (/policy/add) and listed; changed (/policy/update) and listed again after a refresh;
     * switched off from the list (/policy/update_policy_enable) and deleted by swipe
     * (/policy/remove).
     */
    @Test
    public void aSensorToPlugRuleIsMadeChangedSwitchedOffAndDeleted() throws Exception {
        ListView rules = rulePage();
        // The last child is the add footer, so this opens an empty rule.
        openDetail(rules, rules.getChildAt(rules.getChildCount() - 1));
        PolicyDetailActivity detail = mDetail.get();
        // Done stays hidden while the new rule has no trigger or action.
        assertFalse(detail.findViewById(R.id.btn_done).isShown());
        Activity set = choose(R.id.layout_trigger, "Hallway Motion", "Motion is detected");
        assertTrue(checked(set, "Motion is detected"));
        confirm(set);
        set = choose(R.id.layout_responder, "Desk Lamp", "Turn off");
        assertTrue(set.findViewById(R.id.policy_setting_warning).isShown());
        item(set, "Turn off").performClick();
        // Entry 1 of the delay wheel is 5 seconds, which the reopen below finds and the saved
        // delay_action of 5 confirms.
        turn(set, detail.getString(R.string.no_delay), "TimePickerDialogFragment", 1);
        reopen(set, "5 " + detail.getString(R.string.sec), "TimePickerDialogFragment");
        confirm(set);
        assertTrue(texts(detail.findViewById(R.id.layout_responder)).containsAll(List.of("Desk Lamp", "Turn off")));
        ((TextView) detail.findViewById(R.id.txt_title)).setText("Night lamp");
        // The toggle flips notification: the new rule is saved with 1, and toggled again on edit
        // it is saved with 0.
        detail.findViewById(R.id.btn_toggle).performClick();
        detail.findViewById(R.id.btn_done).performClick();
        Start.until(() -> cloudRule("Night lamp") != null, 10000);
        try {
            JSONObject saved = cloudRule("Night lamp");
            assertEquals(1, saved.getInt("policy_notification"));
            assertEquals(1, saved.getInt("policy_enable"));
            assertEquals("[" + actor("demo-motion", "02:00:00:00:01:03", "Motion Sensor", "Motion Detector", "event_id", "motion_detected")
                    + ",\"event_desc\":\"\"}]", saved.getJSONArray("notifier").toString());
            // Template of the lamp's reactor array, with %s for the action id; with "[" in front
            // and "}]" at its end, it forms the whole array.
            String lamp = actor("demo-plug-basic", "02:00:00:00:01:02", "Smart Plug", "Socket", "action_id", "%s") + ",\"action_desc\":\"\",\"delay_action\":5}]";
            assertEquals("[" + String.format(lamp, "socket_off"), saved.getJSONArray("reactor").toString());
            // The rule screen closes once the cloud has taken the rule.
            Start.until(detail::isFinishing, 10000);
            settle();
            View r = row(rules, "Night lamp");

            openDetail(rules, r);
            detail = mDetail.get();
            ((TextView) detail.findViewById(R.id.txt_title)).setText("Night light");
            detail.findViewById(R.id.btn_toggle).performClick();
            // The existing action's set-up screen opens directly, with the saved action and delay
            // shown as chosen.
            set = edit("Turn on");
            assertTrue(checked(set, "Turn off"));
            assertTrue(texts(set.findViewById(R.id.policy_setting_layout)).contains("5 " + detail.getString(R.string.sec)));
            item(set, "Turn on").performClick();
            confirm(set);
            detail.findViewById(R.id.btn_done).performClick();
            Start.until(() -> cloudRule("Night light") != null, 10000);
            saved = cloudRule("Night light");
            assertEquals(0, saved.getInt("policy_notification"));
            assertEquals("[" + String.format(lamp, "socket_on"), saved.getJSONArray("reactor").toString());
            pullToRefresh();
            Start.until(() -> row(rules, "Night light") != null, 10000);

            // A selected status icon marks the rule as enabled; tapping it should disable the rule
            // both in the cloud and in the row.
            View toggle = row(rules, "Night light").findViewById(R.id.imgIconStatus);
            assertTrue(toggle.isSelected());
            toggle.performClick();
            Start.until(() -> cloudRule("Night light").optInt("policy_enable") == 0
                    && !row(rules, "Night light").findViewById(R.id.imgIconStatus).isSelected(), 10000);

            // The row is dragged 380 pixels left from near its right edge, then tapped near that
            // edge, which must bring up the removal question checked next.
            r = row(rules, "Night light");
            float y = r.getTop() + r.getHeight() / 2f;
            drag(rules, rules.getWidth() - 20, y, rules.getWidth() - 400, y);
            touch(rules, MotionEvent.ACTION_DOWN, rules.getWidth() - 10, y);
            touch(rules, MotionEvent.ACTION_UP, rules.getWidth() - 10, y);
            settle();
            assertEquals(detail.getString(R.string.remove_policy_sure), dialogMessage());
            answer();
            Start.until(() -> cloudRule("Night light") == null && row(rules, "Night light") == null, 10000);
        } finally {
            // Whichever of the two names is still in the cloud is removed through another client,
            // so a failed assertion leaves no rule behind for later tests.
            for (String name : new String[] {"Night lamp", "Night light"})
                if (cloudRule(name) != null)
                    otherPhone("/policy/remove", "policy_index=" + cloudRule(name).getInt("policy_index"));
        }
    }

    /**
     * The rule editor with a camera: the camera's action, view point, send-to and delay go to the cloud as one
     * flat reactor each (view point, action, send-to); editing the rule shows them again and sends
     * the changed ones.
     */
    @Test
    public void aRuleWithACameraActionIsMadeAndChanged() throws Exception {
        ListView rules = rulePage();
        openDetail(rules, rules.getChildAt(rules.getChildCount() - 1));
        PolicyDetailActivity detail = mDetail.get();
        // The water trigger's set-up screen is confirmed with its event as listed.
        confirm(choose(R.id.layout_trigger, "Kitchen Water", "Water is detected"));
        Activity set = choose(R.id.layout_responder, "Garage Camera", "Take a snapshot");
        // Turned with a picker open, the screen comes back without it.
        for (String[] picker : new String[][] {{"Current view", "CameraPickerFragment"}, {detail.getString(R.string.no_delay), "TimePickerDialogFragment"}}) {
            item(set, picker[0]).performClick();
            Start.until(() -> true, 10);
            Activity turned = mSetUp.recreate().get();
            Start.until(() -> texts(turned.findViewById(R.id.policy_setting_layout)).contains("Take a snapshot"), 10000);
            set = turned;
            assertEquals(null, set.getFragmentManager().findFragmentByTag(picker[1]));
        }
        item(set, "Take a snapshot").performClick();
        // View point entry 1 is Home position, send-to entry 1 is Save to the SD card and delay
        // entry 2 is 10 seconds, as the reopen calls and the saved reactors show.
        turn(set, "Current view", "CameraPickerFragment", 1);
        turn(set, "Send to my e-mail", "CameraPickerFragment", 1);
        turn(set, detail.getString(R.string.no_delay), "TimePickerDialogFragment", 2);
        reopen(set, "Home position", "CameraPickerFragment");
        reopen(set, "Save to the SD card", "CameraPickerFragment");
        confirm(set);
        assertTrue(texts(detail.findViewById(R.id.layout_responder)).containsAll(List.of("Garage Camera", "Take a snapshot")));
        ((TextView) detail.findViewById(R.id.txt_title)).setText("Water snap");
        detail.findViewById(R.id.btn_done).performClick();
        Start.until(() -> cloudRule("Water snap") != null, 10000);
        try {
            // One entry for each setting, in the order view point, action, send-to, each with the
            // same 10 second delay.
            assertEquals("[" + camera("viewpoint_home", 10) + "," + camera("camera_snapshot", 10) + "," + camera("send_to_sd_card", 10) + "]",
                    cloudRule("Water snap").getJSONArray("reactor").toString());
            pullToRefresh();
            Start.until(() -> row(rules, "Water snap") != null, 10000);

            openDetail(rules, row(rules, "Water snap"));
            detail = mDetail.get();
            set = edit("Record a video clip");
            assertTrue(checked(set, "Take a snapshot"));
            assertTrue(texts(set.findViewById(R.id.policy_setting_layout)).containsAll(List.of("Home position", "Save to the SD card", "10 " + detail.getString(R.string.sec))));
            item(set, "Record a video clip").performClick();
            // Entry 0 puts the view point back to the current view; the action is now the video
            // clip, and send-to and delay stay as saved.
            turn(set, "Home position", "CameraPickerFragment", 0);
            confirm(set);
            detail.findViewById(R.id.btn_done).performClick();
            Start.until(() -> cloudRule("Water snap").optJSONArray("reactor").toString().equals("[" + camera("viewpoint_current", 10) + ","
                    + camera("camera_record_video", 10) + "," + camera("send_to_sd_card", 10) + "]"), 10000);
        } finally {
            // Removes the rule through another client, whether or not the assertions passed.
            otherPhone("/policy/remove", "policy_index=" + cloudRule("Water snap").getInt("policy_index"));
        }
    }
}
