/*
 * Tests the live-update path. After signIn, the app's monitor connects to MonitorRelayStandIn, and
 * each event pushed through it must change a cached action value or the status line in the device
 * list. signIn is public and is also used by other tests to reach the home screen. device looks up
 * a device by id, shownStatus walks the view tree for a name, and relay pushes one event.
 * eventParsing checks how EventMonitor reads its JSON, without any connection.
 */
package com.obnonor.dch.monitor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.Start;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.ui.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;

import standin.CloudStandIn;
import standin.Hosts;
import standin.MonitorRelayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MDMonitorTest {

    /** Signs in as the demo user from the start and opens the home screen it leads to. */
    public static MainActivity signIn() throws Exception {
        // Start.launch returns the sign-in screen, whose fields are filled with the demo account
        // before confirming.
        Activity signIn = Start.launch();
        ((EditText) signIn.findViewById(R.id.signin_email)).setText(CloudStandIn.DEMO_EMAIL);
        ((EditText) signIn.findViewById(R.id.signin_pwd)).setText(CloudStandIn.DEMO_PASSWORD);
        signIn.findViewById(R.id.signin_confirm).performClick();
        // The one-element array lets the lambda keep the intent it found, because a lambda can
        // only capture effectively final locals.
        final Intent[] next = new Intent[1];
        Start.until(() -> (next[0] = shadowOf(signIn).getNextStartedActivity()) != null, 30000);
        // Builds MainActivity from the intent sign-in started, so any extras it carries reach the
        // home screen.
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
    }

    private static MDDevice device(String did) {
        // Searches a copy of the manager's list and returns null when no device has that id.
        for (MDDevice d : MDManager.getInstance().getDeviceListCopy()) {
            if (did.equals(d.getDeviceID()))
                return d;
        }
        return null;
    }

    /** The status line the device list shows under a device's name ("" when hidden). */
    private static String shownStatus(View v, String name) {
        // A title with the name finds its status view through the parent row. A hidden status
        // gives empty text, so callers can tell a row with no status ("") from no matching row
        // (null).
        if (v.getId() == R.id.node_title && ((TextView) v).getText().toString().equals(name)) {
            TextView status = ((View) v.getParent()).findViewById(R.id.status);
            return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
        }
        // Depth-first over children; for a view that is not a group the loop condition fails at
        // once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String s = shownStatus(((ViewGroup) v).getChildAt(i), name);
            if (s != null)
                return s;
        }
        return null;
    }

    private static void relay(int notifyId, String data) throws Exception {
        // notify returns how many connections got the event, and exactly one is required, so a
        // missing or doubled monitor fails here.
        assertEquals(1, Hosts.monitorRelay().notify(CloudStandIn.DEMO_EMAIL, notifyId, new JSONObject(data)));
    }

    /**
     * After sign-in the monitor joins the relay the cloud names; each kind of relayed event
     * changes the device the list shows; a stream that ends is dialled again.
     */
    @Test
    public void liveUpdates() throws Exception {
        MainActivity main = signIn();
        View screen = main.getWindow().getDecorView();
        MonitorRelayStandIn relay = Hosts.monitorRelay();
        // Waits for the monitor's connection before relaying, since relay requires the event to
        // reach one connection.
        Start.until(() -> relay.connections(CloudStandIn.DEMO_EMAIL) > 0, 30000);
        MDDevice plug = device("demo-plug"), gateway = device("demo-gateway"), motion = device("demo-motion");
        Start.until(() -> plug.status() == MDDevice.Status.READY && gateway.status() == MDDevice.Status.READY
                && motion.status() == MDDevice.Status.READY && device("demo-siren").status() == MDDevice.Status.READY, 30000);

        // Picks the opposite of the plug's cached state, so the event always makes a change the
        // wait can see.
        boolean on = !Boolean.TRUE.equals(plug.getAction("SocketToggle").getCached());
        // Codes as paired here: 1001 online, 1002 op status, 1004 contact, 1005 siren, 1006
        // firmware upgrade, 1007 lock state; opstatus 1 means on.
        relay(1002, "{\"did\":\"demo-plug\",\"module_id\":1,\"opstatus\":" + (on ? 1 : 0) + "}");
        Start.until(() -> Boolean.valueOf(on).equals(plug.getAction("SocketToggle").getCached()), 30000);
        relay(1004, "{\"did\":\"demo-gateway\",\"vm_id\":1,\"module_id\":2,\"contact_state\":1}");
        Start.until(() -> Boolean.TRUE.equals(gateway.getModule(2).getAction("ContactSensorState").getCached()), 30000);
        relay(1005, "{\"did\":\"demo-siren\",\"module_id\":1,\"issounding\":1}");
        Start.until(() -> Boolean.TRUE.equals(device("demo-siren").getAction("SirenAlarmIsPlaying").getCached()), 30000);
        relay(1007, "{\"did\":\"demo-gateway\",\"vm_id\":5,\"module_id\":9,\"current_state\":1}");
        Start.until(() -> "Secured".equals(gateway.getModule(9).getAction("SmartLockState").getCached()), 30000);
        relay(1001, "{\"did\":\"demo-motion\",\"online\":0}");
        Start.until(() -> "Offline".equals(shownStatus(screen, "Hallway Motion")), 30000);
        relay(1006, "{\"did\":\"demo-plug\",\"upgrade_status\":1}");
        Start.until(() -> "Installing new firmware…".equals(shownStatus(screen, "Living Room Plug")), 30000);

        // Counts connections before the drop; a count above this means the monitor dialled again.
        int connections = relay.connections(CloudStandIn.DEMO_EMAIL);
        relay.drop(CloudStandIn.DEMO_EMAIL);
        Start.until(() -> relay.connections(CloudStandIn.DEMO_EMAIL) > connections, 30000);
        // Sent after the reconnect, this event can only arrive over the new connection; being
        // online again clears the status to empty.
        relay(1001, "{\"did\":\"demo-motion\",\"online\":1}");
        Start.until(() -> "".equals(shownStatus(screen, "Hallway Motion")), 30000);
    }

    /** How an event's JSON is read: codes, flags that are true only for 1, vm_id from module_id. */
    @Test
    public void eventParsing() throws Exception {
        // EventMonitor is an inner class of the monitor singleton, so it is created through
        // getInstance().
        MDMonitor.EventMonitor e = MDMonitor.getInstance().new EventMonitor("{\"request_id\":\"r1\",\"notify_id\":\"1002\","
                + "\"created_at\":\"2026-03-04 05:06:07\",\"data\":{\"did\":\"d1\",\"module_id\":1203,\"opstatus\":2,\"online\":1}}");
        assertEquals(MDMonitor.EventType.OpStatusChanged, e.type);
        assertEquals("d1", e.did);
        assertEquals(1203, e.module_id);
        // With no vm_id in data, it comes from module_id: 1203 / 100 gives 12.
        assertEquals(12, e.vm_id);
        // opstatus 2 is not 1, so it reads false; online 1 reads true.
        assertFalse(e.opstatus);
        assertTrue(e.online);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-03-04 05:06:07"), e.time);

        e = MDMonitor.getInstance().new EventMonitor("{\"request_id\":\"r2\",\"notify_id\":\"1003\","
                + "\"created_at\":\"2026-03-04 05:06:07\",\"data\":{\"vm_id\":3,\"module_id\":1203}}");
        // Code 1003 maps to no type, the given vm_id 3 is used instead of 12 from 1203, and with
        // no did the field stays null.
        assertEquals(MDMonitor.EventType.Undefined, e.type);
        assertEquals(3, e.vm_id);
        assertNull(e.did);
        assertEquals(MDMonitor.EventType.YaleLockCurrentStateChanged, MDMonitor.EventType.fromCode("1007"));
    }
}
