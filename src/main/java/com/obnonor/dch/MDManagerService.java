/*
 * Hosts the manager singleton as a sticky service: onCreate creates the instance with the
 * application context, and each bind returns MDManager.getInstance() as the binder.
 */
package com.obnonor.dch;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obnonor.lib.utils.LogUtil;

public class MDManagerService extends Service {
    private static final String TAG = "MDManagerService";

    @Override
    public IBinder onBind(Intent intent) {
        // Android calls onCreate before the first bind, so the instance exists by the time this
        // runs.
        return MDManager.getInstance();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate(){
        LogUtil.i(TAG, "Manager service CREATED");

        MDManager.createInstance(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        LogUtil.i(TAG, "Manager service STARTED");
        // Asks the system to recreate the service after it is killed, passing a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "Manager service DESTROYED");
    }
}
