/*
 * Turns each incoming push message into a status-bar notification. onMessageReceived pulls the
 * text from the payload and hands it to generateNotification, which builds a notification titled
 * with the app name that opens NotificationActivity when tapped. A static counter gives each
 * posted notification its own id, so new messages stack instead of replacing earlier ones.
 */
package com.obnonor.dch.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.drarano.mydlinkmyhome.R;
import com.google.android.gms.gcm.GcmListenerService;
import com.obnonor.lib.utils.LogUtil;

public class MDGcmListenerService extends GcmListenerService {

    private static final String TAG = "GCMIntentService";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        data.getString("title", "");
        // The text comes from "message" when that key is present; only when it is absent is "msg"
        // read, with an empty string as the last fallback.
        String message = data.getString("message");
        if (message == null){
            // Fall back to the alternative payload key
            message = data.getString("msg", "");
        }
        LogUtil.d(TAG, "From: " + from);
        LogUtil.d(TAG, "Message: " + message);
        generateNotification(this, message);
    }


    private static int sNotificationCounter = 0;
    private static void generateNotification(Context context, String message) {
        String title = context.getString(R.string.app_name);

        Intent notificationIntent = new Intent(context, NotificationActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, and each post updates it in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true)
                .setContentText(message)
                .setContentTitle(title)
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(pendingIntent)
                .setChannelId("channel_id")
                .setDefaults(Notification.DEFAULT_ALL);

        // The accent colour and the silhouette icon are used only from Lollipop on, where small
        // icons are drawn as white shapes from their alpha channel.
        if (higherAPI()) {
            builder.setColor(context.getResources().getColor(R.color.apptheme));
        }

        Notification notification = builder.build();
        // The current counter value is the id and is incremented afterwards, so the first message
        // gets id 0 and the next gets 1; being static, the counter restarts at 0 in a new process.
        notificationManager.notify(sNotificationCounter, notification);
        sNotificationCounter++;

    }

    private static boolean higherAPI(){
        return  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    private static int getNotificationIcon() {
        if (higherAPI()) {
            return R.drawable.app_icon_silhouette;
        } else {
            return R.drawable.app_icon;
        }
    }


}
