/*
 * Sets up the process at launch: it initializes the reflection utility, sets logging to level
 * NONE, builds the event mapping, registers a connectivity receiver and installs a crash handler.
 * On any uncaught exception, the handler asks the alarm service to reopen the sign-in screen and
 * then ends the process. A crash therefore restarts the app at sign-in.
 */
package com.obnonor.dch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.multidex.MultiDexApplication;

import com.obnonor.dch.device.MDEventMapping;
import com.obnonor.dch.ui.activity.SignInActivity;
import com.obnonor.lib.utils.LogUtil;

import org.cylatro.utils.ReflectionUtil;

public class MDApplication extends MultiDexApplication {

    /**
     * The default handler that was in place before onCreate installed this class's own.
     */
    private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;

    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {

            // Schedule a restart at the sign-in screen, then terminate the process
            Intent restartIntent = new Intent(getBaseContext(), SignInActivity.class);
            PendingIntent pending = PendingIntent.getActivity(getBaseContext(),
                    0, restartIntent, PendingIntent.FLAG_ONE_SHOT);

            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // An RTC alarm set to the current time fires right away. The alarm service holds the
            // pending intent, so it still starts the activity after this process has exited.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis(), pending);

            System.exit(2);

            mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        ReflectionUtil.initialize(this);

        // Setup global logging
        LogUtil.setup(LogUtil.DebugLevel.NONE, "MDApplication");
        // Initialize MDEventMapping
        new MDEventMapping(this);
        // CONNECTIVITY_CHANGE reaches only receivers registered at run time (Android 7 and later).
        registerReceiver(new MDConnectionManager(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // This must be read before the next line replaces it, or the earlier handler would be
        // lost.
        mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);
    }


}
