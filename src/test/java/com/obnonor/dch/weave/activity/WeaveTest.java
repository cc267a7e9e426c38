package com.obnonor.dch.weave.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ExpandableListView;

import com.drarano.mydlinkmyhome.R;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.obnonor.dch.Start;
import com.obnonor.dch.ui.nest.activity.NestTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.jmdns.JmDNS;

import standin.CloudStandIn;
import standin.Hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Weave registration from the side menu's third-party section. */
@RunWith(RobolectricTestRunner.class)
public class WeaveTest {

    /** Runs the main looper's clock on with the real time that passes, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long[] last = {System.currentTimeMillis()};
        Start.until(() -> {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last[0]));
            last[0] = now;
            return condition.getAsBoolean();
        }, 30000);
    }

    /** Confirm; the Google sign-in host's part: the user picks the account, its ID token comes back. */
    private static void signIn(ConnectWeaveDialogActivity dialog) throws Exception {
        dialog.findViewById(R.id.dialog_confirm).performClick();
        Intent signIn = shadowOf(dialog).getNextStartedActivityForResult().intent;
        String token = Hosts.googleApis().signIn(CloudStandIn.DEMO_EMAIL);
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject(GoogleSignInAccount.createDefault().zac())
                .put("tokenId", token).put("email", CloudStandIn.DEMO_EMAIL).toString());
        shadowOf(dialog).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
    }

    @Test
    public void registerDiscoveredDevice() throws Exception {
        // The phone's Wi-Fi and the plug share the loopback "LAN"; the plug announces itself as
        // not yet registered with Weave.
        InetAddress lanAddress = InetAddress.getByName("127.0.0.1");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(lanAddress);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        Hosts.start();
        JmDNS lan = JmDNS.create(lanAddress);
        try {
            lan.registerService(Hosts.device("demo-plug").serviceInfo());
            NestTest.thirdParty().findViewById(R.id.sidemenu_weave).performClick();
            GoogleWeaveDeviceListActivity list = Robolectric.buildActivity(GoogleWeaveDeviceListActivity.class,
                    NestTest.next(GoogleWeaveDeviceListActivity.class)).setup().get();
            ExpandableListView rows = list.findViewById(R.id.default_device_list);
            waitFor(() -> rows.getAdapter() != null && rows.getChildCount() == 1);
            rows.performItemClick(rows.getChildAt(0), 0, 0);

            // Turned while the device is asked, the dialog still reports its cancel; the old
            // screen's replies then find no caller.
            Intent asked = shadowOf(list).getNextStartedActivityForResult().intent;
            ActivityController<ConnectWeaveDialogActivity> turned = Robolectric.buildActivity(ConnectWeaveDialogActivity.class, asked).setup();
            signIn(turned.get());
            turned.recreate();
            turned.get().findViewById(R.id.dialog_cancel).performClick();
            assertTrue(turned.get().isFinishing());
            turned.pause().stop().destroy();
            waitFor(() -> Hosts.googleApis().tickets().size() == 1);
            long end = System.currentTimeMillis() + 3000;
            waitFor(() -> System.currentTimeMillis() > end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            long polled = System.currentTimeMillis() + 2000;
            waitFor(() -> System.currentTimeMillis() > polled);

            rows.performItemClick(rows.getChildAt(0), 0, 0);
            Intent confirm = shadowOf(list).getNextStartedActivityForResult().intent;
            ConnectWeaveDialogActivity dialog = Robolectric.buildActivity(ConnectWeaveDialogActivity.class, confirm).setup().get();
            signIn(dialog);

            // Ticket, SetWeaveReg, then GetWeaveReg polled every 5 s until the device reports success.
            waitFor(dialog::isFinishing);
            assertEquals(CloudStandIn.DEMO_EMAIL, Hosts.googleApis().tickets().get(0).get("userEmail"));
            // No "please try again" from the list (other devices on the LAN may bring their own offers).
            for (android.app.Dialog shown : ShadowAlertDialog.getShownDialogs())
                if (shown instanceof AlertDialog)
                    assertNotEquals(list.getString(R.string.please_try_again), String.valueOf(shadowOf((AlertDialog) shown).getMessage()));
        } finally {
            lan.close();
        }
    }
}
