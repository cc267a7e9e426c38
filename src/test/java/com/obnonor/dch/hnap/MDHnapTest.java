package com.obnonor.dch.hnap;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.Start;
import com.obnonor.dch.StartTest;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.auth.MDAuth;
import com.obnonor.dch.hnap.MDHnap.Result;
import com.obnonor.dch.ui.config.activity.InputPinCodeActivity;
import com.obnonor.dch.ui.config.activity.SetupTimeZoneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanlato.utils.Promise;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.HnapDeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Device login for local devices (HNAP Login with MDAuth), and the HNAP rules the device tests rest on. */
@RunWith(RobolectricTestRunner.class)
public class MDHnapTest {

    /** The device InputPinCodeActivity logs in to, once the PIN has been typed and sent. */
    private static MDDevice typePin(Activity screen, String pin) throws Exception {
        ((TextView) screen.findViewById(R.id.input_pin_code_edit_text)).setText(pin);
        screen.findViewById(R.id.input_pin_code_next_btn).performClick();
        java.lang.reflect.Field f = InputPinCodeActivity.class.getDeclaredField("mNewDevice");
        f.setAccessible(true);
        MDDevice device = (MDDevice) f.get(screen);
        Start.until(() -> device.status() == MDDevice.Status.READY || device.status() == MDDevice.Status.ERROR, 10000);
        return device;
    }

    /**
     * Device login, local device: a wrong PIN ends in ERROR and the invalid-PIN alert; the right PIN logs in
     * (Login request + login with the MDAuth password), reaches READY and moves on to the next
     * setup page; later calls carry HNAP_AUTH and the cookie the device checks.
     */
    @Test
    public void localDeviceLogsInWithItsPin() throws Exception {
        StartTest.launch();
        HnapDeviceStandIn dev = HnapDeviceStandIn.start(HnapDeviceStandIn.Kind.PLUG, "123456");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InputPinCodeActivity.class)
                .putExtra("node", dev.nodeJson().toString());
        Activity screen = Robolectric.buildActivity(InputPinCodeActivity.class, intent).setup().get();

        assertEquals(MDDevice.Status.ERROR, typePin(screen, "654321").status());
        assertEquals(screen.getString(R.string.invalid_pin_code),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        MDDevice device = typePin(screen, "123456");
        assertEquals(MDDevice.Status.READY, device.status());
        assertEquals(SetupTimeZoneActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        AtomicReference<String> did = new AtomicReference<>();
        device.getBindInfo().done(new Promise.Done<MDDevice.MDDeviceBindInfo>() {
            @Override
            public void onDone(MDDevice.MDDeviceBindInfo info) {
                did.set(info.did);
            }
        });
        Start.until(() -> did.get() != null, 10000);
        assertEquals(dev.getDid(), did.get());

        // A call signed with another session's key is refused (HTTP 401) and fails the call.
        device.setAuth(new MDAuth("challenge", "key", "cookie", "123456"));
        try {
            MDHnap.build(device, "GetDCHRegInfo").call();
            fail();
        } catch (MDHnapException expected) {
        }
        dev.stop();
    }

    private static String hmac(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02X", b));
        return hex.toString();
    }

    /**
     * HNAP_AUTH: private key = HMAC-MD5(PublicKey + password, Challenge), login password =
     * HMAC-MD5(private key, Challenge), each call signs timestamp + the quoted SOAP action.
     */
    @Test
    public void authSignsEachCallWithTheSessionKey() throws Exception {
        MDAuth auth = new MDAuth("CH4LL3NG3", "PUBKEY", "cookie1", "123456");
        String privateKey = hmac("PUBKEY123456", "CH4LL3NG3");
        assertEquals(hmac(privateKey, "CH4LL3NG3"), auth.getEncrypedPassword());
        String[] header = auth.getAuthentication(MDHnap.NAMESPACE, "GetDeviceSettings").split(" ");
        assertEquals(hmac(privateKey, header[1] + "\"http://purenetworks.com/HNAP1/GetDeviceSettings\""), header[0]);
        assertEquals("cookie1", auth.getCookie());
    }

    /** The result text of an answer: OK / ERROR / REBOOT with an optional message, else ERROR. */
    @Test
    public void resultTextGivesStatusAndMessage() {
        String[][] cases = {{"OK", "OK", null}, {"OK_SETTINGS_SAVED", "OK", "Settings Saved"},
                {"ERROR", "ERROR", null}, {"ERROR_BAD_PIN", "ERROR", "Bad Pin"}, {"REBOOT", "REBOOT", null},
                {"success", "ERROR", null}};
        for (String[] c : cases) {
            Result r = Result.fromString(c[0]);
            assertEquals(c[0], c[1], r.status().name());
            assertEquals(c[0], c[2], r.msg());
        }
    }
}
