/*
 * Receives Firebase data messages and posts each one as a system notification, with the app name
 * as title and the message text as body. Tapping a notification opens NotificationActivity. The
 * static helpers choose icon, color, channel and priority by Android version. A static counter
 * gives each posted notification its own ID.
 */
package com.obnonor.dch.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.drarano.mydlinkmyhome.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obnonor.dch.gcm.NotificationActivity;

import java.util.Map;

public class FcmMessagingService extends FirebaseMessagingService {

    private static final String TAG = "GCMIntentService";
    /**
     * Used as the notification ID and incremented after each post, so a new notification is added
     * beside earlier ones instead of replacing them. Because it is static it starts again at 0 in
     * a new process.
     */
    private static int sNotificationCounter = 0;

    private static void generateNotification(Context context, String message) {
        String title = context.getString(R.string.app_name);
        Intent notificationIntent = new Intent(context, NotificationActivity.class);

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, which gets updated rather than duplicated.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
        notification.setSmallIcon(getNotificationIcon())
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true).setContentIntent(intent)
                .setDefaults(Notification.DEFAULT_ALL);
        // From Android O the builder is given a channel ID. Earlier versions get priority 0, the
        // default priority, instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notification.setChannelId("channel_id");
        } else {
            notification.setPriority(0);
        }
        // The accent color uses the same Lollipop threshold as the silhouette icon.
        if (higherAPI()) {
            notification.setColor(context.getResources().getColor(R.color.apptheme));
        }
        Notification notice = notification.build();

        mNotificationManager.notify(sNotificationCounter, notice);
        sNotificationCounter ++;
    }

    private static boolean higherAPI() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private static int getNotificationIcon() {
        // Lollipop and later get the silhouette icon; older versions get the full app icon.
        return higherAPI()? R.drawable.app_icon_silhouette : R.drawable.app_icon;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        if (message != null){
            try {
                Map<String, String> data = message.getData();

                // Only messages with a non-empty data payload post a notification. The body text
                // comes from the "message" key, and a missing key leaves the text null.
                if (data.size() > 0){
                    String title = data.get("title");
                    String msg = data.get("message");
                    generateNotification(this, msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
