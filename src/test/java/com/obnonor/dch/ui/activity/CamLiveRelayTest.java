/*
 * Opens a camera's live view and drives its pan control through the relay tunnel, after the
 * camera's cloud record is changed so its direct addresses do not answer. The original record is
 * kept in a field and restored after the test, along with leaving the camera screens through
 * CameraTest. The test checks the relay sessions opened, the pan values reaching the camera, and
 * that every session is closed and released when the view is left.
 */
package com.obnonor.dch.ui.activity;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.Start;
import com.obnonor.dch.ui.ipcam.IPCamButtonLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import standin.CloudStandIn;
import standin.Hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The camera live view and its controls through the relay tunnel, for a camera whose LAN and WAN addresses do not answer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CamLiveRelayTest {

    /**
     * The device's original cloud record; null if the test stopped before reading it, in which
     * case nothing is restored.
     */
    private JSONObject mEntry;

    @After
    public void restore() {
        // Runs CameraTest's clean-up so the screens opened here do not carry over into other
        // tests.
        new CameraTest().leave();
        if (mEntry != null)
            Hosts.cloud().putDevice(CloudStandIn.DEMO_EMAIL, mEntry);
    }

    @Test
    public void liveThroughRelay() throws Exception {
        Hosts.start();
        mEntry = Hosts.cloud().getDevice("demo-cam-5010");
        // Edited on a copy, so mEntry stays the unchanged record to put back.
        JSONObject away = new JSONObject(mEntry.toString());
        away.getJSONObject("mydlink").put("private_ip", "127.0.0.2").put("public_ip", "127.0.0.2");
        Hosts.cloud().putDevice(CloudStandIn.DEMO_EMAIL, away);

        CamLiveActivity live = CameraTest.open(CameraTest.signIn(), "demo-cam-5010");
        List<String> bids = Hosts.cameraRelay().sessions();
        // Two relay sessions are expected; their ids are kept to check later that signaling
        // released each one.
        assertEquals(2, bids.size());
        assertFalse(CameraTest.device("demo-cam-5010").isLocalMode());

        ((IPCamButtonLayout) live.findViewById(R.id.scrollview_control_board)).getPTZBtn().performClick();
        live.findViewById(R.id.ipcam_streaming_ptz_left).performClick();
        // One press left is expected to give pan -8; home brings both values back to 0.
        Start.until(() -> CameraTest.cgi2("demo-cam-5010").equals("pan=-8 tilt=0"), 5000);
        live.findViewById(R.id.ipcam_streaming_ptz_home).performClick();
        Start.until(() -> CameraTest.cgi2("demo-cam-5010").equals("pan=0 tilt=0"), 5000);

        shadowOf(live).clickMenuItem(android.R.id.home);
        // The last screen CameraTest opened is paused by hand so it closes its streams.
        CameraTest.opened.get(CameraTest.opened.size() - 1).pause();
        // Passes only when the relay has no session left and every id seen earlier has been
        // released.
        Start.until(() -> Hosts.cameraRelay().sessions().isEmpty() && Hosts.signaling().released().containsAll(bids), 10000);
    }
}
