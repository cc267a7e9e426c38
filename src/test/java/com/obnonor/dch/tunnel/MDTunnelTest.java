/*
 * Checks how MDTunnel finds a camera on the LAN and reads its CGI answers, using a camera started
 * by CameraStandIn with a known MAC and password. The tunnel helper builds a cloud device record
 * whose addresses and ports all point at that camera, collects every state the tunnel reports into
 * a list, and connects at once. The test then reads those state lists and the promises returned by
 * getInfo.
 */
package com.obnonor.dch.tunnel;

import com.obnonor.dch.Start;
import com.obnonor.dch.cloud.data.MDCloudDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanlato.utils.Promise;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.CameraStandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MDTunnelTest {

    /**
     * Both private and public address and port are set to the same camera, so whichever address
     * the tunnel tries reaches it; states are appended in the order the listener reports them.
     */
    static MDTunnel tunnel(CameraStandIn cam, String mac, List<MDTunnel.MDTunnelState> states) {
        MDCloudDevice.MDCloudDeviceMydlink m = new MDCloudDevice.MDCloudDeviceMydlink();
        m.mydlink_id = "1";
        m.private_ip = m.public_ip = cam.getHost();
        m.private_port = m.public_port = String.valueOf(cam.getPort());
        m.signal_addr = cam.getHost();
        MDTunnel t = new MDTunnel(mac, null, m);
        t.setListener((tunnel, state) -> states.add(state));
        t.connect();
        return t;
    }

    /**
     * The LAN probe takes a camera only when info.cgi names the expected MAC; answers are read as
     * key=value lines, and an unauthorized answer fails the request.
     */
    @Test
    public void probeAndAnswers() throws Exception {
        Start.launch();
        CameraStandIn cam = CameraStandIn.start(CameraStandIn.Kind.NIPCA_AUTH, "B0C5540A0003", "secret");
        List<MDTunnel.MDTunnelState> right = new ArrayList<>(), wrong = new ArrayList<>();
        // The expected MAC is given in lower case without colons while info.cgi reports upper case
        // with colons, so the test expects the match to ignore both case and separators.
        MDTunnel t = tunnel(cam, "b0c5540a0003", right);
        // Differs from the camera's MAC only in its last digit, so this tunnel must end in ERROR;
        // its object is not kept.
        tunnel(cam, "B0C5540A0004", wrong);
        // Waits until both outcomes are in, so neither list is checked while its probe is still
        // running.
        Start.until(() -> right.contains(MDTunnel.MDTunnelState.READY) && wrong.contains(MDTunnel.MDTunnelState.ERROR), 15000);
        // ERROR alone would also satisfy the wait for a tunnel that passed through READY first, so
        // READY is ruled out here.
        assertEquals(false, wrong.contains(MDTunnel.MDTunnelState.READY));

        // Slot 0 gets the info map and slot 1 the failure message; an array is used because the
        // anonymous callbacks can only write through an effectively final reference.
        Object[] info = new Object[2];
        t.getInfo("common/info.cgi").done(new Promise.Done<HashMap<String, String>>() {
            @Override
            public void onDone(HashMap<String, String> result) {
                info[0] = result;
            }
        });
        // The NIPCA_AUTH camera answers this page as unauthorized, so only the fail callback is
        // expected to run.
        t.getInfo("config/motion.cgi").fail(new Promise.Fail() {
            @Override
            public void onFail(Exception e) {
                info[1] = e.getMessage();
            }
        });
        Start.until(() -> info[0] != null && info[1] != null, 5000);
        assertEquals("DCS-8200LH", ((HashMap<?, ?>) info[0]).get("model"));
        assertEquals("B0:C5:54:0A:00:03", ((HashMap<?, ?>) info[0]).get("macaddr"));
        assertEquals("Auth Fail", info[1]);
        cam.stop();
    }
}
