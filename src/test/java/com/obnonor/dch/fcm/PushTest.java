/*
 * Exercises push on Robolectric from end to end. After sign-in the app registers its Firebase
 * token with the cloud, and registeredLanguage finds that entry by matching the token. Messages
 * fed straight into FcmMessagingService and MDGcmListenerService must each post a notification
 * that checkShown inspects. The last notification's tap intent is then launched to see where it
 * leads. Token refreshes from either service register again, with the language taken from the
 * default locale at that moment.
 */
package com.obnonor.dch.fcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.obnonor.dch.Start;
import com.obnonor.dch.gcm.MDGcmListenerService;
import com.obnonor.dch.gcm.MDInstanceIDListenerService;
import com.obnonor.dch.gcm.NotificationActivity;
import com.obnonor.dch.monitor.MDMonitorTest;
import com.obnonor.dch.ui.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import standin.CloudStandIn;
import standin.Hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** The language the cloud keeps with this app's push token for the demo account, or null. */
    private static String registeredLanguage() {
        try {
            // Uses the token this app itself registered, so the matching entry belongs to this
            // install and not to another token of the same account.
            String token = FirebaseInstanceId.getInstance().getToken("", "");
            for (JSONObject t : Hosts.cloud().pushTokens(CloudStandIn.DEMO_EMAIL)) {
                if (t.optString("push_token").equals(token))
                    return t.optString("language");
            }
            return null;
        } catch (IOException e) {
            // Turns the checked IOException into an unchecked one, so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /** The last notification shown: the message under the app's name, on a channel that exists. */
    private static Notification checkShown(NotificationManager nm, String message) {
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // Takes the latest notification so each check sees the message just pushed; with nothing
        // shown, get(-1) throws.
        Notification n = shown.get(shown.size() - 1);
        assertEquals("Home", shadowOf(n).getContentTitle());
        assertEquals(message, shadowOf(n).getContentText());
        // A channel id alone is not enough: the manager must also hold a channel under that id.
        assertTrue("no such channel", n.getChannelId() != null && nm.getNotificationChannel(n.getChannelId()) != null);
        return n;
    }

    /**
     * The home screen registers the push token; a pushed message (FCM and GCM) shows a
     * notification titled with the app's name whose tap opens NotificationActivity, which goes
     * home; a token refresh registers again.
     */
    @Test
    public void push() throws Exception {
        MDMonitorTest.signIn();
        // A language appearing means the home screen has registered the token before any message
        // is pushed.
        Start.until(() -> registeredLanguage() != null, 30000);

        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildService(FcmMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("message", "Front door opened")));
        checkShown(nm, "Front door opened");
        Bundle data = new Bundle();
        data.putString("msg", "Water detected");
        Robolectric.buildService(MDGcmListenerService.class).create().get().onMessageReceived("sender", data);
        Notification n = checkShown(nm, "Water detected");
        // getSavedIntent returns the intent wrapped in the notification's PendingIntent, so the
        // activity is built just as a tap would start it.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        Activity opened = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());

        Locale locale = Locale.getDefault();
        // The locale is switched before each refresh and expected back as fr_FR, then en_GB, so
        // the language is read at registration time, not at sign-in.
        Locale.setDefault(Locale.FRANCE);
        Robolectric.buildService(FcmInstanceIdService.class).create().get().onTokenRefresh();
        Start.until(() -> "fr_FR".equals(registeredLanguage()), 30000);
        Locale.setDefault(Locale.UK);
        Robolectric.buildService(MDInstanceIDListenerService.class).create().get().onTokenRefresh();
        Start.until(() -> "en_GB".equals(registeredLanguage()), 30000);
        // Puts back the locale saved above.
        Locale.setDefault(locale);
    }
}
