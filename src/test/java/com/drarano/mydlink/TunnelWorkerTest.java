/*
 * Drives the relay tunnel end to end against local test hosts: a camera that answers info.cgi, a
 * signalling server and a relay that records each command it receives. relayCommands calls
 * TsaController step by step and checks the relay's command log. keepAliveFailures lets
 * TunnelWorker build the tunnel itself and watches its state callbacks. Both tests register a
 * fresh camera through camera(), fetch info.cgi through the tunnel's local port with get(), and
 * poll with until().
 */
package com.drarano.mydlink;

import android.content.Context;

import com.drarano.mydlink.controller.TsaController;
import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.exception.DeviceNotReadyException;
import com.drarano.mydlink.util.RelayPort;
import com.drarano.mydlink.util.SignalingApiHelper;
import com.drarano.mydlink.util.SystemConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.CameraStandIn;
import standin.Hosts;
import standin.RelayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The relay tunnel's rules: relay commands and challenge, channels, keep-alive failure count. */
@RunWith(RobolectricTestRunner.class)
public class TunnelWorkerTest {

    /**
     * Each camera() call takes the next id, so every test registers a new id and key with the
     * signalling server; id 40000001 gets key "key40000001".
     */
    private static int sNextId = 40000001;

    /** A camera the signalling server and relay know, whose LAN and WAN address do not answer. */
    private static Device camera(CameraStandIn cam) {
        // Hosts.start() runs first so the signalling server exists before the camera is added to
        // it.
        Hosts.start();
        int id = sNextId++;
        Hosts.signaling().addCamera(String.valueOf(id), "key" + id, cam.getHost(), cam.getPort());
        Device d = new Device();
        d.setMac(cam.getMac());
        d.setLocalIP("127.0.0.2");
        d.setUpnpIP("127.0.0.2");
        d.setSite(Hosts.signaling().site());
        d.setMydlinkno(id);
        // The same key the camera was registered with is kept as the device's interface, which
        // relayCommands later passes as the access key.
        d.setInterface("key" + id);
        d.setServcType(1);
        return d;
    }

    private static String get(int port) throws Exception {
        // The port is the tunnel's local end, so the reply comes from the camera across the relay.
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/common/info.cgi").openStream()) {
            return new String(in.readAllBytes());
        }
    }

    /**
     * Unlike Start.until, this does not run the main looper; it checks every 50 ms and fails the
     * test once the deadline passes with the condition still false.
     */
    private static void until(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Login port: health, challenge, peer fetch; sync port: pair key and certificate; then channels. */
    @Test
    public void relayCommands() throws Exception {
        CameraStandIn cam = CameraStandIn.start(CameraStandIn.Kind.NIPCA, "B0C5540A0101", "pw");
        Device d = camera(cam);
        RelayStandIn relay = Hosts.cameraRelay();
        SignalingApiHelper.queryDeviceInfo(d);
        // queryDeviceInfo fills the device info, and its first entry must be the camera's port.
        assertEquals(String.valueOf(cam.getPort()), d.getDeviceInfo()[0]);
        // The relay parameters are used by position: 0 to 2 for tsa_input, 2 as the relay address,
        // 3 as the peer id, 4 as this client's id, 5 and 6 as the relay ports, and 7 as the auth
        // token.
        String[] p = SignalingApiHelper.getRelayParams(d);
        TsaController tsa = new TsaController();
        RelayPort port = new RelayPort(Integer.parseInt(p[5]), Integer.parseInt(p[6]));
        assertEquals(0, tsa.tsa_input(p[0], p[1], p[2], port));

        SystemConfig sc = new SystemConfig();
        sc.setRelayServerIp(p[2]);
        sc.setRelayPort(port);
        sc.setMyBid(p[4]);
        sc.setPeerId("40009999");
        sc.setAccessKey(d.getInterface());
        sc.setAuthToken(p[7]);
        // There are three connects in turn. An unknown peer id fails at RELAY_FETCH_REQ, the token
        // "0000" fails after AOK with AUTH_REQUIRED wrong, and the real token succeeds. Each
        // failure returns -1, and tsa_stop is called before the next try.
        assertEquals(-1, tsa.tsa_client_connect(sc, d.getCap(), d));
        tsa.tsa_stop(p[4]);
        sc.setPeerId(p[3]);
        sc.setAuthToken("0000");
        assertEquals(-1, tsa.tsa_client_connect(sc, d.getCap(), d));
        tsa.tsa_stop(p[4]);
        sc.setAuthToken(p[7]);
        assertEquals(0, tsa.tsa_client_connect(sc, d.getCap(), d));
        // Only the last 16 commands are compared, because the log may hold commands sent before
        // this test. That is 1 HEALTH, 3 for the first connect, and 6 each for the other two.
        assertEquals(List.of("HEALTH", "AUTH_REQ", "CHALL_REP ok", "RELAY_FETCH_REQ 40009999 unknown",
                "AUTH_REQ", "CHALL_REP ok", "RELAY_FETCH_REQ " + p[3] + " ok", "ADOPT_CH_REQ ok", "AOK", "AUTH_REQUIRED wrong",
                "AUTH_REQ", "CHALL_REP ok", "RELAY_FETCH_REQ " + p[3] + " ok", "ADOPT_CH_REQ ok", "AOK", "AUTH_REQUIRED " + p[4]),
                relay.commands().subList(relay.commands().size() - 16, relay.commands().size()));

        // The result is comma-separated: "0" for success, then the local port the tunnel listens
        // on.
        String[] result = tsa.tsa_get_result(p[4], d.getDeviceInfo()).split(",");
        assertEquals("0", result[0]);
        int local = Integer.parseInt(result[1]);
        // Forty requests over the same tunnel must each reach the camera.
        for (int i = 0; i < 40; i++)
            assertTrue(get(local).contains("macaddr=B0:C5:54:0A:01:01"));
        // The camera's port maps to that same local port.
        assertEquals(local, tsa.tsa_get_port_mapping(p[4], cam.getPort()));
        assertEquals(0, tsa.isTunnelRecvClose(p[4]));
        tsa.tsa_stop(p[4]);
        // isTunnelRecvClose is 0 while the tunnel is open and -1 once it has been stopped.
        assertEquals(-1, tsa.isTunnelRecvClose(p[4]));
        // The relay may drop the session after tsa_stop returns, so the test waits up to 5 s for
        // it to go.
        until(() -> !relay.sessions().contains(p[4]), 5000);

        Hosts.signaling().setOnline(p[3], false);
        // With the peer marked offline, getRelayParams throws DeviceNotReadyException.
        assertThrows(DeviceNotReadyException.class, () -> SignalingApiHelper.getRelayParams(d));
        cam.stop();
    }

    /**
     * A relay over the HTTP tunnel (the remembered order puts it first) renews its upload stream,
     * stays up while at most the retry count of keep-alives failed, and closes with an error and
     * releases its key after one more.
     */
    @Test
    public void keepAliveFailures() throws Exception {
        CameraStandIn cam = CameraStandIn.start(CameraStandIn.Kind.NIPCA, "B0C5540A0102", "pw");
        Device d = camera(cam);
        Context app = RuntimeEnvironment.getApplication();
        // commit writes the preference synchronously, so it is in place before createTunnel reads
        // it.
        app.getSharedPreferences(TunnelWorker.PREFERENCES_NAME, 0).edit().putString("LastConnection", "HttpTunnelSuccess").commit();
        // The listener appends while the test iterates the list; CopyOnWriteArrayList allows both
        // without locking.
        List<String> states = new CopyOnWriteArrayList<>();
        TunnelWorker w = new TunnelWorker();
        w.setContext(app);
        // With a retry count of 1, one failed keep-alive is tolerated and the second ends the
        // tunnel; the checks after cam.stop() count exactly this.
        w.setReplayRetryCount(1);
        w.setDevice(d);
        w.setTunnelWorkerListener(new TunnelWorker.OnTunnelWorkerListener() {
            @Override
            public void onTunnelState(Device camera, TunnelWorker.TunnelConnState state, TunnelWorker.TunnelConnType type, TunnelWorker.TunnelErrorCode code) {
                states.add(state + " " + type + " " + code);
            }

            @Override
            public void onDeviceInfo(Device camera) {
            }
        });
        w.createTunnel();
        until(() -> states.contains("TUNNEL_CONN_STATE_READY TUNNEL_CONN_TYPE_RELAY TUNNEL_ERROR_CODE_NO_ERROR"), 15000);
        // Counted before the traffic, so the later check sees only upload streams opened by the 40
        // requests.
        int uploads = Collections.frequency(Hosts.cameraRelay().commands(), "HTTP upload");
        for (int i = 0; i < 40; i++)
            assertTrue(get(w.getTunnel(1)).contains("macaddr=B0:C5:54:0A:01:02"));
        // the upload stream's payload length was used up and a new upload stream opened
        assertTrue(Collections.frequency(Hosts.cameraRelay().commands(), "HTTP upload") > uploads);
        // Read before the camera stops, so the signalling server's release of this id can be
        // checked at the end.
        String bid = d.getSystemConfig(0).getMyBid();

        cam.stop();
        until(() -> d.getSystemConfig(0).getFailedCount() == 1, 10000);
        // Holding 1.5 s at a failed count of 1 with no error state shows that one failure stays
        // within the retry count.
        Thread.sleep(1500);
        assertFalse(states.toString().contains("STATE_ERROR"));
        until(() -> states.contains("TUNNEL_CONN_STATE_ERROR TUNNEL_CONN_TYPE_RELAY TUNNEL_ERROR_CODE_CONNECT_TIMEOUT"), 10000);
        until(() -> Hosts.signaling().released().contains(bid), 5000);
    }
}
