// Stand-in for the instance-ID listener service, push provider (not served): a plain Service; the
// host reports a token change by calling onTokenRefresh on it.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
