/*
 * Drives the app through Robolectric from sign-in to the third-party menu, then through the
 * thermostat service's OAuth login in a WebView, its device list, away/home switching, thermostat
 * mode, target temperature, fan, device info, power-off and logout. After each action it checks
 * both the screen and the value stored in the Firebase data from Hosts.nestFirebase(). Each screen
 * is built by hand from the Intent the previous screen started, found with next. The single test
 * is strictly ordered: later steps reuse the list and detail activities built earlier, and the
 * logout at the end needs the list screen still alive.
 */
package com.obnonor.dch.ui.nest.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.Start;
import com.obnonor.dch.StartTest;
import com.obnonor.dch.ui.activity.MainActivity;
import com.obnonor.dch.ui.fragment.NumberPickerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import standin.CloudStandIn;
import standin.Hosts;
import standin.NestFirebaseStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Nest from the side menu's third-party section, against the OAuth and Firebase stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class NestTest {

    /** The next started activity of that class (others are skipped). */
    public static Intent next(Class<?> cls) throws InterruptedException {
        // Waits up to 30 seconds in Start.next. Because intents of other classes are skipped, an
        // expected screen must be awaited before a later start of the same class can be told
        // apart.
        return Start.next(cls, 30000);
    }

    /** Signs in to the demo account and opens the side menu's third-party section. */
    public static MainActivity thirdParty() throws Exception {
        // Filling both fields and clicking confirm makes the sign-in screen start MainActivity,
        // whose Intent next then picks up.
        Activity signIn = StartTest.launch();
        ((EditText) signIn.findViewById(R.id.signin_email)).setText(CloudStandIn.DEMO_EMAIL);
        ((EditText) signIn.findViewById(R.id.signin_pwd)).setText(CloudStandIn.DEMO_PASSWORD);
        signIn.findViewById(R.id.signin_confirm).performClick();
        // setup() runs create, start and resume, so the side-menu views exist before openLeftSide
        // is called.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next(MainActivity.class)).setup().get();
        main.openLeftSide();
        main.findViewById(R.id.sidemenu_3rd).performClick();
        return main;
    }

    /**
     * Sends a DOWN and an UP at the same point with the same timestamp, a zero-length tap at view
     * coordinates (x, y). It is used for views that react to where they are touched, not only to a
     * click.
     */
    private static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void loginThermostatHomeAwayLogout() throws Exception {
        MainActivity main = thirdParty();
        main.findViewById(R.id.sidemenu_nest).performClick();
        NestLoginActivity login = Robolectric.buildActivity(NestLoginActivity.class, next(NestLoginActivity.class)).setup().get();
        // The WebView's part: the OAuth page (already granted) redirects with a code.
        WebView web = login.findViewById(R.id.nest_web_view);
        // The Robolectric WebView only records the URL it was asked to load, so the page is
        // fetched here over plain HttpURLConnection.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // With redirects left unfollowed, the 3xx answer is kept and its Location header, which
        // holds the redirect carrying the code, can still be read.
        page.setInstanceFollowRedirects(false);
        // Handing the redirect to the app's WebViewClient does what a real WebView would do; the
        // app takes the code from it and goes on to NestDeviceListActivity.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));

        NestDeviceListActivity list = Robolectric.buildActivity(NestDeviceListActivity.class, next(NestDeviceListActivity.class)).setup().get();
        ExpandableListView rows = list.findViewById(R.id.default_device_list);
        // getCount counts the groups, while getChildCount counts the row views actually laid out.
        // Waiting for both makes sure rows.getChildAt(1) exists later.
        Start.until(() -> rows.getAdapter() != null && rows.getCount() == 3 && rows.getChildCount() == 3, 30000);
        assertEquals("Lake House", text(list, R.id.nest_structure_name));
        assertEquals("Home", text(list, R.id.nest_structure_mode));
        // Away needs a confirmation, home comes back at once.
        NestFirebaseStandIn nest = Hosts.nestFirebase();
        String away = "structures/" + NestFirebaseStandIn.STRUCTURE_ID + "/away";
        list.findViewById(R.id.nest_structure_icon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Clicking the dialog's negative button leads to away. The wait covers both the stored
        // value and the label, so the write and the screen update are each checked.
        Start.until(() -> "away".equals(nest.get(away)) && text(list, R.id.nest_structure_mode).equals("Away"), 10000);
        // Going back to home shows no dialog, so the second tap on the icon acts at once.
        list.findViewById(R.id.nest_structure_icon).performClick();
        Start.until(() -> "home".equals(nest.get(away)) && text(list, R.id.nest_structure_mode).equals("Home"), 10000);

        // Position 1 opens the detail screen whose thermostat fields are checked below.
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        // visible() attaches the activity to a window so its views are measured. Without it,
        // getWidth and getHeight would be 0 and the touches below would all land at the corner.
        NestDeviceDetailActivity detail = Robolectric.buildActivity(NestDeviceDetailActivity.class, next(NestDeviceDetailActivity.class)).setup().visible().get();
        // Common path prefix for the thermostat's fields in the stored data.
        String t = "devices/thermostats/" + NestFirebaseStandIn.THERMOSTAT_ID + "/";
        assertEquals("21", text(detail, R.id.thermostat_temperature_target_integer));
        // The round panel's left half is cool.
        View panel = detail.findViewById(R.id.thermostat_control_panel);
        // Touching at 20% of the width and mid-height lands in the panel's left half.
        touch(panel, panel.getWidth() * 0.2f, panel.getHeight() / 2f);
        // Checks the stored mode and also the drawable the cool button was given, so both the
        // write and the redraw are covered.
        Start.until(() -> "cool".equals(nest.get(t + "hvac_mode")) && shadowOf(detail.findViewById(R.id.thermostat_control_cool)
                .getBackground()).getCreatedFromResId() == R.drawable.nest_cold_on, 10000);
        // The target through the picker: 22.0 °C, which the thermostat also keeps as 72 °F.
        detail.findViewById(R.id.thermostat_temperature_target).performClick();
        // Running the main looper commits the picker DialogFragment, so it is in the fragment
        // manager when looked up next.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NumberPickerFragment picker = (NumberPickerFragment) detail.getSupportFragmentManager().getFragments().get(0);
        NumberPicker wheel = picker.getDialog().findViewById(R.id.numberPicker);
        // The wheel's value is treated as an index into its displayed strings, so "22.0" is looked
        // up by position.
        int i = java.util.Arrays.asList(wheel.getDisplayedValues()).indexOf("22.0");
        wheel.setValue(i);
        // NumberPicker.setValue does not notify its listener, so the fragment's onValueChange is
        // called by hand, as a scroll would.
        picker.onValueChange(wheel, 0, i);
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.until(() -> Double.valueOf(22.0).equals(nest.get(t + "target_temperature_c"))
                && text(detail, R.id.thermostat_temperature_target_integer).equals("22"), 10000);
        // The Fahrenheit target is stored as a Long; 22 °C is 71.6 °F, which rounds to 72.
        assertEquals(72L, nest.get(t + "target_temperature_f"));
        detail.findViewById(R.id.nest_detail_fans_btn).performClick();
        Start.until(() -> Boolean.TRUE.equals(nest.get(t + "fan_timer_active")), 10000);
        // The detail screen's action_detail item starts NestDeviceInfoActivity; its firmware row
        // holds the value in its list_data child.
        shadowOf(detail).clickMenuItem(R.id.action_detail);
        NestDeviceInfoActivity info = Robolectric.buildActivity(NestDeviceInfoActivity.class, next(NestDeviceInfoActivity.class)).setup().get();
        assertEquals("5.6.1", ((TextView) info.findViewById(R.id.firmware_version).findViewById(R.id.list_data)).getText().toString());
        // The power button turns it off.
        View power = detail.findViewById(R.id.thermostat_control_power);
        // Taps the centre of the power control.
        touch(power, power.getWidth() / 2f, power.getHeight() / 2f);
        Start.until(() -> "off".equals(nest.get(t + "hvac_mode")) && detail.findViewById(R.id.thermostat_off).isShown(), 10000);

        // The logout item sits in the list screen's menu, so the list activity built earlier is
        // still used here.
        shadowOf(list).clickMenuItem(R.id.action_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The return value is not needed; this only waits until logout has started the login
        // screen again.
        next(NestLoginActivity.class);
        // After logout, the NestManager singleton holds no token.
        assertEquals(false, com.obnonor.nest.NestManager.getInstance().hasToken());
    }
}
