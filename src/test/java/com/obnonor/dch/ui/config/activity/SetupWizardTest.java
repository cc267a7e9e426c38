package com.obnonor.dch.ui.config.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.Start;
import com.obnonor.dch.StartTest;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.ui.JazzyViewPager;
import com.obnonor.dch.ui.activity.AccountTest;
import com.obnonor.dch.ui.activity.DeviceDetailTest;
import com.obnonor.dch.ui.activity.GroupTest;
import com.obnonor.dch.ui.activity.MainActivity;
import com.obnonor.dch.ui.activity.SelectIconActivity;
import com.obnonor.dch.ui.activity.SelectTimeZoneActivity;
import com.obnonor.dch.ui.adapter.MainAdapter;
import com.obnonor.dch.ui.config.BGImageConfig;
import com.obnonor.dch.ui.config.DeviceImageConfig;
import com.obnonor.dch.ui.config.fragment.ConfigThemeFragment;

import de.greenrobot.event.EventBus;

import org.cylatro.utils.SiteSurveySPUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import standin.CloudStandIn;
import standin.HnapDeviceStandIn;
import standin.Hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LAN discovery of a new device and the setup wizard, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SetupWizardTest {
    private final List<HnapDeviceStandIn> mDevices = new ArrayList<>();

    @After
    public void stopDevices() throws Exception {
        if (sFront != null)
            sFront.pause().stop();
        TimeZone.setDefault(null);
        for (HnapDeviceStandIn d : mDevices) {
            d.stop();
            // Another phone of the account removes a device this test added, so the seed stays as it was.
            if (Hosts.cloud().getDevice(d.getDid()) != null)
                cloud("/device/remove", cloud("/user/signin", null, "email=" + CloudStandIn.DEMO_EMAIL + "&passwd="
                        + CloudStandIn.DEMO_PASSWORD).getString("token"), "did=" + d.getDid());
        }
    }

    /** A call to the cloud stand-in from outside the app; the answer's data. */
    public static JSONObject cloud(String path, String token, String form) throws Exception {
        Hosts.start();
        HttpURLConnection c = (HttpURLConnection) new URL(Hosts.cloud().baseUrl() + "/mobile/v1" + path).openConnection();
        c.setDoOutput(true);
        if (token != null)
            c.setRequestProperty("token", token);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
    }

    /** A new device in its factory state, announcing itself on the LAN. */
    private HnapDeviceStandIn newDevice(HnapDeviceStandIn.Kind kind) throws Exception {
        HnapDeviceStandIn dev = HnapDeviceStandIn.startUnconfigured(kind, "246810");
        mDevices.add(dev);
        dev.announce();
        return dev;
    }

    /**
     * A plug from the side menu's "add device" to the device list: the setup list, the
     * manual's pages, the device's own Wi-Fi (known by its name pattern), its PIN, its site survey
     * and the router's password, found again at home, time zone, name and icon, bound on the cloud.
     */
    @Test
    public void plugFromTheSideMenuToTheDeviceList() throws Exception {
        MainActivity main = signIn();
        HnapDeviceStandIn plug = newDevice(HnapDeviceStandIn.Kind.PLUG);
        String deviceWifi = "DSP-W215-" + plug.getMac().replace(":", "").substring(8);
        phoneOn("HomeNet", new String[] {"HomeNet", "[WPA2-PSK-CCMP][ESS]"}, new String[] {deviceWifi, "[ESS]"});

        main.findViewById(R.id.sidemenu_add_device).performClick();
        SetupDeviceMainActivity setup = next(SetupDeviceMainActivity.class);
        setup.findViewById(R.id.setup_device_main_select_device_btn).performClick();
        ConfigSelectDeviceActivity select = next(ConfigSelectDeviceActivity.class);
        ExpandableListView types = select.findViewById(R.id.config_select_device_expandable_list_view);
        types.performItemClick(null, 0, 0);
        types.performItemClick(null, 1, 0);
        DefaultManualActivity manual = next(DefaultManualActivity.class);
        for (int page = 0; page < 3; page++) {
            manual.findViewById(R.id.device_manual_bottom_button).performClick();
            idle();
        }

        // The phone joins the device's own Wi-Fi (its name must start as the model's pattern);
        // Next finds the device there and asks for its PIN.
        GuideConnectToDeviceActivity guide = next(GuideConnectToDeviceActivity.class);
        phoneOn("DSP-W110-" + deviceWifi.substring(9));
        guide.findViewById(R.id.config_connect_to_device_button).performClick();
        assertEquals(guide.getString(R.string.check_ssid, "DSP-W215-XXXX"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.reset();
        phoneOn(deviceWifi);
        guide.findViewById(R.id.config_connect_to_device_button).performClick();
        InputPinCodeActivity pin = next(InputPinCodeActivity.class);
        ((TextView) pin.findViewById(R.id.input_pin_code_edit_text)).setText("246810");
        pin.findViewById(R.id.input_pin_code_next_btn).performClick();

        // The device's site survey; HomeNet with the router's password.
        ScanWifiActivity scan = next(ScanWifiActivity.class);
        ListView networks = scan.findViewById(R.id.scan_wifi_list_view);
        Start.until(() -> networks.getAdapter().getCount() > 0, 20000);
        networks.performItemClick(null, 0, 0);
        Intent ask = shadowOf(scan).getNextStartedActivityForResult().intent;
        InputWiFiPasswordDialogActivity password = Robolectric.buildActivity(InputWiFiPasswordDialogActivity.class, ask).setup().get();
        ((TextView) password.findViewById(R.id.input_pwd_dialog_edit_text)).setText("home-wifi-key");
        password.findViewById(R.id.input_pwd_dialog_btn_join).performClick();
        shadowOf(scan).receiveResult(ask, shadowOf(password).getResultCode(), shadowOf(password).getResultIntent());
        next(GuideConnectToRouterActivity.class);
        assertEquals("HomeNet", plug.getApClientSsid());
        phoneFollowsItsWifiSettings();
        idleFor(11000);
        next(SearchingDeviceActivity.class);

        // Found again on the home network: time zone (time-zone picker), then name, icon and binding.
        SetupTimeZoneActivity zone = next(SetupTimeZoneActivity.class);
        zone.findViewById(R.id.setup_time_zone_text).performClick();
        pick(zone, SelectTimeZoneActivity.class, R.id.list_time_zone, "Europe/Lisbon");
        assertEquals("Europe/Lisbon", ((TextView) zone.findViewById(R.id.setup_time_zone_text)).getText().toString());
        zone.findViewById(R.id.setup_time_zone_next_btn).performClick();
        NewDeviceSetupActivity name = next(NewDeviceSetupActivity.class);
        ((TextView) name.findViewById(R.id.config_device_setup_device_edit1)).setText("Hall Lamp");
        name.findViewById(R.id.config_device_setup_device_image).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        pick(name, SelectIconActivity.class, R.id.grid_icon_view, null);
        name.findViewById(R.id.config_device_setup_btn_finish).performClick();
        main = next(MainActivity.class, true);
        assertTrue(plug.isRegistered());
        assertEquals("Hall Lamp", plug.getDeviceName());
        assertEquals("Europe/Lisbon", plug.getTimezone());
        assertEquals(CloudStandIn.DEMO_EMAIL, plug.getAccount());
        DeviceImageConfig.DeviceIcon icon = DeviceImageConfig.DeviceIcon.values()[1];
        JSONObject listed = Hosts.cloud().getDevice(plug.getDid());
        assertEquals(String.valueOf(icon.getId()), listed.getJSONObject("image").getString("value"));
        assertEquals(DeviceImageConfig.getBGColor(icon).getColorString(), listed.getString("color"));
        ExpandableListView devices = main.findViewById(R.id.list);
        Start.until(() -> deviceRows(devices).contains("Hall Lamp"), 20000);
        assertEquals(plug.getDid(), MDManager.getInstance().getDevice(plug.getMac()).getDeviceID());
    }

    /**
     * A camera's QR code names its Wi-Fi, MAC and PIN: the phone joins that Wi-Fi by itself, the
     * camera is logged in without asking, the router saved at an earlier setup is offered, the
     * camera's own time zone list is used and it is bound by its mydlink number.
     */
    @Test
    public void cameraByQrCodeWithTheSavedRouter() throws Exception {
        MainActivity main = signIn();
        HnapDeviceStandIn cam = newDevice(HnapDeviceStandIn.Kind.CAMERA);
        String cameraWifi = "DCS-8200LH-" + cam.getMac().replace(":", "").substring(8);
        phoneOn("HomeNet", new String[] {"HomeNet", "[WPA2-PSK-CCMP][ESS]"}, new String[] {cameraWifi, "[ESS]"});
        SiteSurveySPUtils.setSSIDInSP(main, "HomeNet", "home-wifi-key",
                "{\"SSID\":\"HomeNet\",\"RadioID\":\"RADIO_2.4GHz\",\"SupportedSecurity\":[{\"SecurityType\":\"WPA2-PSK\"}]}");

        main.findViewById(R.id.sidemenu_add_device).performClick();
        SetupDeviceMainActivity setup = next(SetupDeviceMainActivity.class);
        setup.findViewById(R.id.setup_device_main_scan_qr_code_btn).performClick();
        Intent scan = shadowOf(setup).getNextStartedActivityForResult().intent;
        shadowOf(setup).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
                "DCS-8200LH,A1,30001234," + cam.getMac() + "," + cameraWifi + ",246810"));
        DefaultManualActivity manual = next(DefaultManualActivity.class);
        for (int page = 0; page < 3; page++) {
            manual.findViewById(R.id.device_manual_bottom_button).performClick();
            idle();
        }
        manual.findViewById(R.id.device_manual_middle_button).performClick();
        idle();
        assertTrue(texts(manual.findViewById(R.id.device_manual_content)).contains(manual.getString(R.string.setup_content_wps)));
        manual.onBackPressed();
        idle();
        manual.findViewById(R.id.device_manual_bottom_button).performClick();

        // The phone is told to join the camera's Wi-Fi; once on it, discovery finds the camera by its MAC.
        next(GuideConnectToDeviceActivity.class);
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        assertEquals("\"" + cameraWifi + "\"", shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first).SSID);
        phoneFollowsItsWifiSettings();
        idleFor(15500);
        AutoWifiSelectedActivity saved = next(AutoWifiSelectedActivity.class);
        assertEquals("HomeNet", ((TextView) saved.findViewById(R.id.config_auto_wifi_name)).getText().toString());
        saved.findViewById(R.id.config_auto_wifi_button_yes).performClick();
        next(GuideConnectToRouterActivity.class);
        assertEquals("home-wifi-key", cam.getApClientKey());
        phoneFollowsItsWifiSettings();
        idleFor(11000);
        next(SearchingDeviceActivity.class);

        // Found again on the home network: a camera's zone must be picked from its own list.
        SetupTimeZoneActivity zone = next(SetupTimeZoneActivity.class);
        zone.findViewById(R.id.setup_time_zone_next_btn).performClick();
        pick(zone, SelectTimeZoneActivity.class, R.id.list_time_zone, "(GMT) Greenwich Mean Time: Dublin, Edinburgh, Lisbon, London");
        zone.findViewById(R.id.setup_time_zone_next_btn).performClick();
        NewDeviceSetupActivity name = next(NewDeviceSetupActivity.class);
        assertEquals(View.GONE, name.findViewById(R.id.config_device_setup_device_edit2).getVisibility());
        ((TextView) name.findViewById(R.id.config_device_setup_device_edit1)).setText("Porch Cam");
        name.findViewById(R.id.config_device_setup_btn_finish).performClick();
        main = next(MainActivity.class, true);
        assertTrue(cam.isRegistered());
        assertEquals("Porch Cam", cam.getDeviceName());
        assertEquals("(GMT) Greenwich Mean Time: Dublin, Edinburgh, Lisbon, London", cam.getTimezone());
        ExpandableListView devices = main.findViewById(R.id.list);
        Start.until(() -> deviceRows(devices).contains("Porch Cam"), 20000);
    }

    /**
     * A new plug that joined the home network by WPS is offered for setup while the device
     * page shows; its PIN, the phone's time zone, then binds that fail are reported to err-report
     * (a device's failure on each of 3 tries); Finish again binds it and it shows in the list.
     */
    @Test
    public void newDeviceOnTheLanIsOfferedForSetup() throws Exception {
        MainActivity main = signIn();
        phoneOn("HomeNet");
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Dublin"));
        HnapDeviceStandIn plug = HnapDeviceStandIn.startUnconfigured(HnapDeviceStandIn.Kind.PLUG, "246810");
        mDevices.add(plug);
        plug.pressWps();
        plug.announce();
        JazzyViewPager pager = main.findViewById(R.id.jazzy_pager);
        ((MainAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.img_actionbar_right).performClick();
        Start.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.want_setup_new_device, "DSP-W215"), shadowOf(offer).getMessage().toString());
        ShadowAlertDialog.reset();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        InputPinCodeActivity pin = next(InputPinCodeActivity.class);
        pin.findViewById(R.id.input_pin_code_next_btn).performClick();
        idle();
        assertEquals(pin.getString(R.string.invalid_pin_code), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((TextView) pin.findViewById(R.id.input_pin_code_edit_text)).setText("246810");
        pin.findViewById(R.id.input_pin_code_next_btn).performClick();
        SetupTimeZoneActivity zone = next(SetupTimeZoneActivity.class);
        assertEquals("Europe/Dublin", ((TextView) zone.findViewById(R.id.setup_time_zone_text)).getText().toString());
        zone.findViewById(R.id.setup_time_zone_next_btn).performClick();
        NewDeviceSetupActivity name = next(NewDeviceSetupActivity.class);
        ((TextView) name.findViewById(R.id.config_device_setup_device_edit1)).setText("Spare Plug");

        // Finish while the device cannot give its bind info: three tries, each reported, then the error.
        plug.setRegInfoError(true);
        int reports = Hosts.cloud().errorReports().size();
        ShadowAlertDialog.reset();
        name.findViewById(R.id.config_device_setup_btn_finish).performClick();
        Start.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000);
        assertEquals(name.getString(R.string.setup_dialog_bind_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        List<String> retries = new ArrayList<>();
        for (JSONObject r : Hosts.cloud().errorReports().subList(reports, Hosts.cloud().errorReports().size()))
            retries.add(r.getString("error_code") + " " + r.getString("retry"));
        assertEquals(Arrays.asList("error 1", "error 2", "error 3"), retries);
        JSONObject report = Hosts.cloud().errorReports().get(reports);
        assertEquals(plug.getMac(), report.getString("mac"));
        assertEquals("DSP-W215", report.getString("model"));
        assertEquals(CloudStandIn.DEMO_EMAIL, report.getString("email"));
        assertEquals("Europe/Dublin", plug.getTimezone());

        // Finish again once it can: the plug is bound and listed.
        plug.setRegInfoError(false);
        name.findViewById(R.id.config_device_setup_btn_finish).performClick();
        ExpandableListView devices = next(MainActivity.class, true).findViewById(R.id.list);
        Start.until(() -> deviceRows(devices).contains("Spare Plug"), 20000);
    }

    /**
     * The manual's pages in the setup list's order for a new US account (its region's models), from
     * the empty device list's "add" row: Ethernet and back, Wi-Fi, WPS; the device not found twice
     * (search again, then also set up again), which returns to the page the list names.
     */
    @Test
    public void manualPagesAndDeviceNotFound() throws Exception {
        String email = "setup" + System.nanoTime() + "@home.example";
        cloud("/user/signup", null, "email=" + email + "&password=setup123&country_code=US&first_name=S&last_name=U");
        MainActivity main = signIn(email, "setup123");
        phoneOn("HomeNet");
        ExpandableListView list = main.findViewById(R.id.list);
        Start.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list.getFooterViewsCount() > 0 && list.getChildCount() > 0;
        }, 20000);
        list.getChildAt(list.getChildCount() - 1).performClick();
        next(SetupDeviceMainActivity.class).findViewById(R.id.setup_device_main_select_device_btn).performClick();
        ExpandableListView types = next(ConfigSelectDeviceActivity.class).findViewById(R.id.config_select_device_expandable_list_view);
        ExpandableListAdapter models = types.getExpandableListAdapter();
        assertEquals(1, models.getChildrenCount(2));
        assertEquals(Arrays.asList("DCH-S220"), texts(models.getChildView(2, 0, true, null, types)));
        types.performItemClick(null, 4, 0);
        types.performItemClick(null, 5, 0);

        DefaultManualActivity manual = next(DefaultManualActivity.class);
        View content = manual.findViewById(R.id.device_manual_content);
        manual.findViewById(R.id.device_manual_bottom_button).performClick();
        idle();
        assertTrue(texts(content).contains(manual.getString(R.string.setup_content_gateway_choose)));
        manual.findViewById(R.id.device_manual_middle_button).performClick();
        idle();
        assertTrue(texts(content).contains(manual.getString(R.string.setup_content_gateway_ethernet)));
        manual.onBackPressed();
        idle();
        assertTrue(texts(content).contains(manual.getString(R.string.setup_content_gateway_choose)));
        manual.findViewById(R.id.device_manual_bottom_button).performClick();
        idle();
        assertTrue(texts(content).contains(manual.getString(R.string.setup_content_choose_connection)));
        manual.findViewById(R.id.device_manual_middle_button).performClick();
        idle();
        assertTrue(texts(content).contains(manual.getString(R.string.setup_content_wps)));
        manual.findViewById(R.id.device_manual_bottom_button).performClick();

        next(SearchingDeviceActivity.class);
        idleFor(61000);
        next(DeviceNotFoundActivity.class).findViewById(R.id.device_not_found_btn_1).performClick();
        next(SearchingDeviceActivity.class);
        idleFor(61000);
        next(DeviceNotFoundActivity.class).findViewById(R.id.device_not_found_btn_2).performClick();
        manual = next(DefaultManualActivity.class);
        assertTrue(texts(manual.findViewById(R.id.device_manual_content)).contains(manual.getString(R.string.setup_content_gateway_choose)));
        manual.findViewById(R.id.device_manual_middle_button).performClick();
        idle();
        manual.findViewById(R.id.device_manual_bottom_button).performClick();
        next(SearchingDeviceActivity.class);
    }

    /**
     * A Z-Wave door sensor through the account's gateway: not found twice (out of range), reset by
     * the pages of the setup list, paired, found as the gateway's new virtual device, named and
     * given a photo (uploaded).
     */
    @Test
    public void zwaveSensorThroughTheGatewayAfterNotFoundAndReset() throws Exception {
        MainActivity main = signIn();
        HnapDeviceStandIn gateway = Hosts.device("demo-gateway");
        JSONObject seeded = Hosts.cloud().getDevice("demo-gateway");
        gateway.setPairModel(null);
        try {
            zwaveSetup(main, gateway);
        } finally {
            gateway.setPairModel("DCH-Z110");
            for (int id : gateway.getVirtualModuleIds())
                if (id > 5)
                    gateway.unpair(id);
            Hosts.cloud().putDevice(CloudStandIn.DEMO_EMAIL, seeded);
        }
    }

    private void zwaveSetup(MainActivity main, HnapDeviceStandIn gateway) throws Exception {
        phoneOn("HomeNet");
        main.findViewById(R.id.sidemenu_add_device).performClick();
        next(SetupDeviceMainActivity.class).findViewById(R.id.setup_device_main_select_device_btn).performClick();
        ExpandableListView types = next(ConfigSelectDeviceActivity.class).findViewById(R.id.config_select_device_expandable_list_view);
        types.performItemClick(null, 5, 0);
        types.performItemClick(null, 6, 0);
        DefaultManualActivity manual = next(DefaultManualActivity.class);
        Start.until(() -> DeviceDetailTest.device("demo-gateway").status() == MDDevice.Status.READY, 30000);
        for (int page = 0; page < 5; page++) {
            manual.findViewById(R.id.device_manual_bottom_button).performClick();
            idle();
        }

        // Past the last page the only ready gateway starts pairing; the sensor is out of range.
        next(SearchingDeviceActivity.class);
        idleFor(61000);
        DeviceNotFoundActivity notFound = next(DeviceNotFoundActivity.class);
        assertEquals(View.INVISIBLE, notFound.findViewById(R.id.device_not_found_btn_2).getVisibility());
        notFound.findViewById(R.id.device_not_found_btn_1).performClick();
        next(SearchingDeviceActivity.class);
        idleFor(61000);
        notFound = next(DeviceNotFoundActivity.class);
        assertEquals(View.VISIBLE, notFound.findViewById(R.id.device_not_found_btn_2).getVisibility());

        // The reset steps, then the gateway pairs again and the reset sensor joins as a new virtual device.
        gateway.setPairModel("DCH-Z110");
        notFound.findViewById(R.id.device_not_found_btn_2).performClick();
        PagerDialogActivity steps = next(PagerDialogActivity.class);
        for (String step : new String[] {"setup_content_zwave_reset_1", "setup_content_zwave_reset_2", "setup_content_zwave_reset_3"}) {
            idle();
            assertTrue(texts(steps.getWindow().getDecorView()).contains(
                    steps.getString(steps.getResources().getIdentifier(step, "string", steps.getPackageName()))));
            steps.findViewById(R.id.pager_dialog_btn).performClick();
        }
        next(SearchingDeviceActivity.class);
        idleFor(5000);
        NewDeviceSetupActivity name = next(NewDeviceSetupActivity.class);
        assertEquals(6, (int) gateway.getVirtualModuleIds().get(5));
        ((TextView) name.findViewById(R.id.config_device_setup_device_edit1)).setText("Back Door");

        // A photo for its icon: picked, cropped, given a colour; uploaded on Finish.
        name.findViewById(R.id.config_device_setup_device_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pickPhoto = shadowOf(name).getNextStartedActivityForResult().intent;
        shadowOf(name).receiveResult(pickPhoto, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(AccountTest.jpeg(new File(name.getCacheDir(), "door.jpg")))));
        AccountTest.crop(name);
        GroupTest.colour(name);
        ConfigThemeFragment theme = (ConfigThemeFragment) name.getFragmentManager().findFragmentById(R.id.fragment_theme);
        Start.until(theme::usePhoto, 10000);

        name.findViewById(R.id.config_device_setup_btn_finish).performClick();
        main = next(MainActivity.class, true);
        ExpandableListView devices = main.findViewById(R.id.list);
        Start.until(() -> deviceRows(devices).contains("Back Door"), 20000);
        JSONObject vm = Hosts.cloud().getDevice("demo-gateway").getJSONArray("virtual_module").getJSONObject(5);
        assertEquals(BGImageConfig.BGColor.fromId(1).getColorString(), vm.getString("color"));
        byte[] uploaded = Hosts.cloud().uploaded(vm.getJSONObject("image").getString("value"));
        assertEquals(100, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());
    }

    /* -------------------- the phone (the host's Wi-Fi, as Robolectric's shadows give it) -------------------- */

    /** The phone's Wi-Fi joined to ssid at 127.0.0.1 (the stand-ins' LAN); networks in range: {SSID, capabilities}. */
    public static void phoneOn(String ssid, String[]... inRange) throws Exception {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        if (inRange.length > 0) {
            List<ScanResult> results = new ArrayList<>();
            for (String[] r : inRange) {
                ScanResult s = new ScanResult();
                s.SSID = r[0];
                s.capabilities = r[1];
                results.add(s);
            }
            shadowOf(wifi).setScanResults(results);
        }
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** The phone switches to the network the app enabled last. */
    static void phoneFollowsItsWifiSettings() throws Exception {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration c = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
        phoneOn(c.SSID.replace("\"", ""));
    }

    /* -------------------- navigation as the phone does it -------------------- */

    /** Signs in to the demo account from the start (a fresh process); the home screen with its devices. */
    public static MainActivity signIn() throws Exception {
        MainActivity main = signIn(CloudStandIn.DEMO_EMAIL, CloudStandIn.DEMO_PASSWORD);
        Start.until(() -> MDManager.getInstance().getDeviceListCopy().size() > 0, 20000);
        return main;
    }

    static MainActivity signIn(String email, String password) throws Exception {
        sFront = null;
        Activity signIn = StartTest.launch();
        Start.until(() -> EventBus.getDefault().getStickyEvent(MDManager.EventManagerInitialized.class) != null, 10000);
        ((TextView) signIn.findViewById(R.id.signin_email)).setText(email);
        ((TextView) signIn.findViewById(R.id.signin_pwd)).setText(password);
        signIn.findViewById(R.id.signin_confirm).performClick();
        return next(MainActivity.class);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ActivityController<?> sFront;

    /** Waits for the app to start an activity of that class and brings it up. */
    public static <T extends Activity> T next(Class<T> cls) throws InterruptedException {
        return next(cls, false);
    }

    /** The same while time passes on the phone (the wizard's last step ends after a delay). */
    static <T extends Activity> T next(Class<T> cls, boolean timePasses) throws InterruptedException {
        Intent[] found = new Intent[1];
        Start.until(() -> {
            if (timePasses)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return (found[0] = Start.started(cls)) != null;
        }, 30000);
        // The screen in front goes to the background, as on the phone.
        if (sFront != null && !sFront.get().isDestroyed())
            sFront.pause().stop();
        ActivityController<T> c = Robolectric.buildActivity(cls, found[0]).setup();
        sFront = c;
        idle();
        return c.get();
    }

    /** Opens the picker the screen started for a result, picks the row showing text (or the second row), hands the pick back. */
    static void pick(Activity from, Class<? extends Activity> picker, int listId, String text) throws Exception {
        idle();
        Intent ask = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(picker.getName(), ask.getComponent().getClassName());
        Activity p = Robolectric.buildActivity(picker, ask).setup().get();
        android.widget.AdapterView<?> list = p.findViewById(listId);
        int row = 1;
        for (int i = 0; text != null && i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text))
                row = i;
        }
        list.performItemClick(null, row, row);
        shadowOf(from).receiveResult(ask, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        idle();
    }

    /** The texts of the device list's rows, shown or scrolled off. */
    public static List<String> deviceRows(ExpandableListView list) {
        List<String> all = new ArrayList<>();
        ExpandableListAdapter rows = list.getExpandableListAdapter();
        for (int i = 0; i < rows.getGroupCount(); i++) {
            all.addAll(texts(rows.getGroupView(i, false, null, list)));
            for (int j = 0; j < rows.getChildrenCount(i); j++)
                all.addAll(texts(rows.getChildView(i, j, j == rows.getChildrenCount(i) - 1, null, list)));
        }
        return all;
    }

    /** The texts of a view tree. */
    static List<String> texts(View v) {
        List<String> all = new ArrayList<>();
        if (v instanceof TextView)
            all.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            all.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return all;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main thread (handlers' delays), in small steps. */
    static void idleFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(5);
        }
    }
}
