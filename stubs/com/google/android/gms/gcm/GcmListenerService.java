// Stand-in for Google Cloud Messaging's listener service, push provider (not served): a plain
// Service; the host delivers a push by calling onMessageReceived on it.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class GcmListenerService extends Service {

    /** A push message from the sender "from", with its payload in data. */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
