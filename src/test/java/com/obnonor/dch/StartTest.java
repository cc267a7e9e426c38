/*
 * Launches the app from a fresh state through Start.launch and checks what start-up leaves in
 * place. That covers the sign-in screen and its fields, the application's set-up, the bound
 * service and initialised manager, and the alert shown when sign-in cannot reach the cloud.
 */
package com.obnonor.dch;

import android.Manifest;
import android.app.Activity;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.MDEventMapping;
import com.obnonor.dch.ui.activity.SignInActivity;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import standin.CloudStandIn;
import standin.Hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Start.launch(), kept for the tests that call it from here. */
    public static Activity launch() throws Exception {
        return Start.launch();
    }

    @Test
    public void startShowsSignIn() throws Exception {
        Activity a = launch();
        // The launcher activity is the sign-in screen, and each of its six controls must be shown.
        assertTrue(a instanceof SignInActivity);
        for (int id : new int[] {R.id.signin_email, R.id.signin_pwd, R.id.signin_check, R.id.signin_confirm,
                R.id.txt_signup, R.id.txt_forget_password})
            assertTrue(a.findViewById(id).isShown());
        // MDApplication.onCreate: event mapping, resource lookups by name, the crash handler.
        assertNotNull(MDEventMapping.getInstance());
        // getStringByName returns null or throws before ReflectionUtil.initialize has run, so an
        // equal string shows the application set it up.
        assertEquals(a.getString(R.string.please_try_again), org.cylatro.utils.ReflectionUtil.getStringByName("please_try_again"));
        // The default handler's class name starts with MDApplication's, so it is MDApplication
        // itself or one of its nested or anonymous classes.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(MDApplication.class.getName()));
        // Camera must be among the permissions the activity requested last.
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        // The service is bound and its manager initialised.
        assertEquals(1, shadowOf(a.getApplication()).getBoundServiceConnections().size());
        // Initialisation finishes later; a sticky event stays posted, so it is found even if it
        // was posted before the wait began.
        Start.until(() -> EventBus.getDefault().getStickyEvent(MDManager.EventManagerInitialized.class) != null, 10000);
        assertNotNull(MDManager.getInstance().getCloud());
    }

    /** Sign-in with the cloud unreachable: the alert says "please try again" (no string for errno -1). */
    @Test
    public void signInWithTheCloudStopped() throws Exception {
        Activity a = launch();
        // The cloud is stopped after launch, so only the sign-in request finds it gone.
        Hosts.cloud().stop();
        // finally restarts the cloud even when an assertion fails, so later tests find it running.
        try {
            ((TextView) a.findViewById(R.id.signin_email)).setText(CloudStandIn.DEMO_EMAIL);
            ((TextView) a.findViewById(R.id.signin_pwd)).setText(CloudStandIn.DEMO_PASSWORD);
            a.findViewById(R.id.signin_confirm).performClick();
            // Clicking confirm starts sign-in, and this wait runs the main looper until an alert
            // appears.
            Start.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
            assertEquals(a.getString(R.string.please_try_again),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            Hosts.cloud().start(); // on another port: the start test makes no request
        }
    }
}
