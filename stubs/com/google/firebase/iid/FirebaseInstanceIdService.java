// Stand-in for Firebase's instance-ID service, push provider (not served): a plain Service; the host
// reports a token change by calling onTokenRefresh on it.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
