/*
 * Base for screens that run timed device discovery. Subclasses receive each discovered-device
 * event and can register a listener that is told when discovery ends. startDiscovery starts the
 * shared discovery for some seconds and schedules the stop callback for the same time.
 * stopDiscovery stops it early, cancels that timer and calls the listener at once. Events arrive
 * only between onResume and onPause.
 */
package com.obnonor.dch.ui.activity;

import android.os.Bundle;
import android.os.Handler;

import com.obnonor.dch.MDDiscovery;
import com.obnonor.dch.MDManager;

import de.greenrobot.event.EventBus;

public abstract class BaseDiscoveryActivity extends BaseToolbarActivity {
    /**
     * Duration in seconds; startDiscovery multiplies it by 1000 for the Handler.
     */
    public static int DEFAULT_DISCOVERY_TIME = 20;

    private MDDiscovery mDiscovery;
    private OnDiscoveryStopListener mListener;
    private Handler mHandler = new Handler();

    public interface OnDiscoveryStopListener {
        public void onDiscoveryStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDiscovery = MDManager.getInstance().getDiscovery();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Register EventBus
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    private Runnable discoveryRunnable = new Runnable() {
        @Override
        public void run() {
            discoveryStopCallback();
        }
    };

    private void discoveryStopCallback() {
        if (mListener != null)
            mListener.onDiscoveryStop();
    }

    public void onEvent(MDDiscovery.EventDeviceDiscovered evt) {
        onDiscoveredEvent(evt);
    }

    /*
     * Abstract
     */
    abstract protected void onDiscoveredEvent(MDDiscovery.EventDeviceDiscovered evt);

    /*
     * Protected Method
     */
    protected void setOnDiscoveryStopListener(OnDiscoveryStopListener listener) {
        mListener = listener;
    }

    protected void startDiscovery() {
        startDiscovery(DEFAULT_DISCOVERY_TIME);
    }

    protected void startDiscovery(int period) {
        mDiscovery.startDiscovery(period);
        // When the timer fires it only notifies the listener; it does not call
        // mDiscovery.stopDiscovery itself.
        mHandler.postDelayed(discoveryRunnable, period * 1000);
    }

    protected void stopDiscovery() {
        mDiscovery.stopDiscovery();
        mHandler.removeCallbacks(discoveryRunnable);
        discoveryStopCallback();
    }
}
