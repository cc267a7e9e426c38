package com.obnonor.dch.ui.config.bundlekit;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.Start;
import com.obnonor.dch.device.config.ConfigAllTypeList;
import com.obnonor.dch.device.config.ConfigDefaultManual;
import com.obnonor.dch.monitor.MDMonitorTest;
import com.obnonor.dch.ui.activity.MainActivity;
import com.obnonor.dch.ui.config.activity.DefaultManualActivity;
import com.obnonor.dch.ui.config.activity.NewDeviceSetupActivity;
import com.obnonor.dch.ui.config.activity.SearchingDeviceActivity;
import com.obnonor.dch.ui.config.activity.SetupDeviceMainActivity;
import com.obnonor.dch.ui.config.activity.SetupTimeZoneActivity;
import com.obnonor.dch.ui.config.activity.SetupWizardTest;
import com.obnonor.dch.ui.config.bundlekit.activity.BundleKitMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import standin.CloudStandIn;
import standin.HnapDeviceStandIn;
import standin.Hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.obnonor.dch.ui.config.activity.SetupWizardTest.next;

@RunWith(RobolectricTestRunner.class)
public class BundleKitTest {
    private final List<HnapDeviceStandIn> mDevices = new ArrayList<>();

    @After
    public void stopDevices() throws Exception {
        TimeZone.setDefault(null);
        for (HnapDeviceStandIn d : mDevices) {
            d.stop();
            if (Hosts.cloud().getDevice(d.getDid()) != null)
                SetupWizardTest.cloud("/device/remove", SetupWizardTest.cloud("/user/signin", null, "email=" + CloudStandIn.DEMO_EMAIL
                        + "&passwd=" + CloudStandIn.DEMO_PASSWORD).getString("token"), "did=" + d.getDid());
        }
    }

    /** A kit device in its factory state, announcing itself; its part of the kit code. */
    private String kitPart(HnapDeviceStandIn.Kind kind, String modelAndVersion) throws Exception {
        HnapDeviceStandIn dev = HnapDeviceStandIn.startUnconfigured(kind, "246810");
        mDevices.add(dev);
        dev.announce();
        return "[" + modelAndVersion + ",m," + dev.getMac() + ",,246810]";
    }

    /** Lets time pass on the phone until the condition holds. */
    private static void whileTimePasses(BooleanSupplier condition) throws Exception {
        Start.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.getAsBoolean();
        }, 30000);
    }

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
     * A 3-device kit code opens the kit screen with its devices in order, each with the MAC of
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

    /**
     * A kit of a plug and two sensors from its code to the device list, one device after
     * another from the kit screen: the plug joins the home network by WPS and is set up first; for
     * each sensor the app turns on the plug's temporary AP and opens its WPS, the sensor joins it
     * and so the home network, is found there, named and bound; then Done opens the home screen.
     */
    @Test
    public void kitOfThreeFromItsCodeToTheDeviceList() throws Exception {
        SetupWizardTest.signIn();
        SetupWizardTest.phoneOn("HomeNet");
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Lisbon"));
        Intent code = scan("KIT-3" + kitPart(HnapDeviceStandIn.Kind.PLUG, "DSP-W215,B1")
                + kitPart(HnapDeviceStandIn.Kind.MOTION, "DCH-S150,A1") + kitPart(HnapDeviceStandIn.Kind.WATER, "DCH-S160,A1"));
        ActivityController<BundleKitMainActivity> kit = Robolectric.buildActivity(BundleKitMainActivity.class, code).setup();
        HnapDeviceStandIn plug = mDevices.get(0);
        String[] names = {"Hall Plug", "Hall Motion", "Cellar Water"};
        for (int i = 0; i < 3; i++) {
            HnapDeviceStandIn dev = mDevices.get(i);
            kit.get().findViewById(R.id.bundle_kit_next_button).performClick();
            kit.pause().stop();
            DefaultManualActivity manual = next(DefaultManualActivity.class);
            for (int page = 0; page < 2; page++) {
                manual.findViewById(R.id.device_manual_bottom_button).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (i == 0) {
                // The first device offers WPS or Wi-Fi; WPS on the router and the plug.
                manual.findViewById(R.id.device_manual_middle_button).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                plug.pressWps();
            } else {
                // The later ones go straight to the WPS page, where the app readies the plug's AP.
                whileTimePasses(() -> dev.pressWps(plug));
            }
            manual.findViewById(R.id.device_manual_bottom_button).performClick();
            next(SearchingDeviceActivity.class);
            next(SetupTimeZoneActivity.class).findViewById(R.id.setup_time_zone_next_btn).performClick();
            NewDeviceSetupActivity name = next(NewDeviceSetupActivity.class);
            ((TextView) name.findViewById(R.id.config_device_setup_device_edit1)).setText(names[i]);
            name.findViewById(R.id.config_device_setup_btn_finish).performClick();
            whileTimePasses(name::isFinishing);
            kit.restart().resume();
        }
        kit.get().findViewById(R.id.bundle_kit_next_button).performClick();
        ExpandableListView devices = next(MainActivity.class).findViewById(R.id.list);
        Start.until(() -> SetupWizardTest.deviceRows(devices).containsAll(Arrays.asList(names)), 20000);
        for (int i = 0; i < 3; i++)
            assertEquals(names[i], Hosts.cloud().getDevice(mDevices.get(i).getDid()).getString("nickname"));
    }

    /** A kit naming a model not in the setup list, or of no kit size, is refused. */
    @Test
    public void badKits() {
        assertEquals(null, scan("KIT-3[DCH-G020,A1,m1,B0C5540A0001,,1][XYZ-1,A1,m2,B0C5540A0002,,2][DSP-W215,B1,m,B0C5540A0003,,3]"));
        assertEquals(null, scan("KIT-3[DCH-G020,A1,m1,B0C5540A0001,,1][DSP-W215,B1,m2,B0C5540A0002,,2]"));
    }
}
