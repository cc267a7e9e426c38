/*
 * Checks that the connection manager follows connectivity broadcasts. While the phone has no
 * active network, a dropped relay stream is not reopened and no Wi-Fi lock is held. A Wi-Fi
 * CONNECTED broadcast then brings exactly one new relay connection and one lock.
 */
package com.obnonor.dch;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.obnonor.dch.monitor.MDMonitorTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

import standin.CloudStandIn;
import standin.Hosts;
import standin.MonitorRelayStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MDConnectionManagerTest {

    /**
     * The relay stream ends while the phone is offline, so the monitor waits; the Wi-Fi
     * coming back is broadcast and restarts the monitor and LAN discovery.
     */
    @Test
    public void connectivityChange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Gives the shadow Wi-Fi connection info the loopback address, so code reading the phone's
        // Wi-Fi address finds one.
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);
        MDMonitorTest.signIn();
        MonitorRelayStandIn relay = Hosts.monitorRelay();
        Start.until(() -> relay.connections(CloudStandIn.DEMO_EMAIL) > 0, 30000);
        MDManager.getInstance().getDiscovery().stopDiscovery();
        // After stopping discovery the test waits for the lock count to reach 0, the baseline for
        // the lock checks below.
        Start.until(() -> shadowOf(wifi).getActiveLockCount() == 0, 30000);
        // The connection count before going offline, compared after the drop and after Wi-Fi
        // returns.
        int connections = relay.connections(CloudStandIn.DEMO_EMAIL);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A condition that is already true makes until a single idle pass of the main looper, so
        // the broadcast's receiver runs now.
        Start.until(() -> true, 100);
        relay.drop(CloudStandIn.DEMO_EMAIL);
        // The pause leaves time in which a reconnect would happen; the unchanged count below then
        // shows none did.
        Thread.sleep(1000);
        Start.until(() -> true, 100);
        assertEquals(connections, relay.connections(CloudStandIn.DEMO_EMAIL));
        assertEquals(0, shadowOf(wifi).getActiveLockCount());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // One new connection and one lock mean the monitor and discovery each restarted once.
        Start.until(() -> relay.connections(CloudStandIn.DEMO_EMAIL) == connections + 1
                && shadowOf(wifi).getActiveLockCount() == 1, 30000);
        // Stops discovery so none is left running after the test.
        MDManager.getInstance().getDiscovery().stopDiscovery();
    }
}
