package com.obnonor.dch.ui.config.bundlekit;

import android.app.Activity;
import android.content.Intent;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.config.ConfigAllTypeList;
import com.obnonor.dch.device.config.ConfigDefaultManual;
import com.obnonor.dch.monitor.MDMonitorTest;
import com.obnonor.dch.ui.config.activity.SetupDeviceMainActivity;
import com.obnonor.dch.ui.config.bundlekit.activity.BundleKitMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BundleKitTest {

    private static Intent scan(String qr) {
        Activity setup = Robolectric.buildActivity(SetupDeviceMainActivity.class).setup().get();
        setup.findViewById(R.id.setup_device_main_scan_qr_code_btn).performClick();
        Intent request = shadowOf(setup).getNextStartedActivity();
        shadowOf(setup).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
        return shadowOf(setup).getNextStartedActivity();
    }

    private static int pages(String model) {
        return new ConfigAllTypeList(RuntimeEnvironment.getApplication()).getDeviceByName(model).getPageCount();
    }

    /**
     * J38: a 3-device kit code opens the kit screen with its devices in order, each with the MAC of
     * its own code; the later devices drop one page (the camera its page 3); a device the account
     * already has is skipped.
     */
    @Test
    public void kitOfThree() throws Exception {
        MDMonitorTest.signIn();
        String gateway = Hosts.cloud().getDevice("demo-gateway").getString("mac");
        Intent kit = scan("KIT-3[DCH-G020,A1,m1," + gateway + ",DCH-G020-0001,111111]"
                + "[DSP-W215,B1,m2,B0C5540A0002,DSP-W215-0002,222222][DCS-8200LH,A1,m3,B0C5540A0003,,333333]");
        assertEquals(BundleKitMainActivity.class.getName(), kit.getComponent().getClassName());
        BundleKitInfo info = (BundleKitInfo) kit.getSerializableExtra("bundleKitInfo");
        assertTrue(info.isNormalBK());
        assertFalse(info.isGatwayBK());
        assertEquals(3, info.getDevicesSize());
        assertEquals("DCH-G020A1", info.getDevice(0).getDeviceName());
        assertEquals(pages("DCH-G020A1"), info.getDevice(0).getPageCount());
        assertEquals("DSP-W215B1", info.getDevice(1).getDeviceName());
        assertEquals(pages("DSP-W215B1") - 1, info.getDevice(1).getPageCount());
        assertEquals(pages("DCS-8200LHA1") - 1, info.getDevice(2).getPageCount());
        assertEquals("B0C5540A0002", info.getDevice(1).getDeviceMac());

        // The account already has the kit's gateway: Next goes on with the plug's set-up.
        Activity screen = Robolectric.buildActivity(BundleKitMainActivity.class, kit).setup().get();
        screen.findViewById(R.id.bundle_kit_next_button).performClick();
        ConfigDefaultManual next = (ConfigDefaultManual) shadowOf(screen).getNextStartedActivity().getSerializableExtra("configuration");
        assertEquals("DSP-W215B1", next.getDeviceName());
        assertTrue(next.isBundleKit() && next.isNotFirstInBundleKit());
    }

    /** A kit naming a model not in the setup list, or of no kit size, is refused. */
    @Test
    public void badKits() {
        assertEquals(null, scan("KIT-3[DCH-G020,A1,m1,B0C5540A0001,,1][XYZ-1,A1,m2,B0C5540A0002,,2][DSP-W215,B1,m,B0C5540A0003,,3]"));
        assertEquals(null, scan("KIT-3[DCH-G020,A1,m1,B0C5540A0001,,1][DSP-W215,B1,m2,B0C5540A0002,,2]"));
    }
}
