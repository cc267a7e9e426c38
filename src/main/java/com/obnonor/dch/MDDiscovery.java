/*
 * Finds devices on the local Wi-Fi by browsing the _dhnap._tcp mDNS service type with JmDNS.
 * startDiscovery runs a background thread that repeatedly lists that type, stores each result as a
 * node keyed by MAC address and posts a discovery event. It also schedules stopDiscovery on a
 * Handler after the requested number of seconds. Calling it again during a search restarts both
 * the stop timer and the thread's listing timeout. Connectivity events clear the stored nodes and
 * start a default-length search when the active network is Wi-Fi.
 */
package com.obnonor.dch;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.format.Formatter;

import com.obnonor.dch.device.MDNode;
import com.obnonor.lib.utils.LogUtil;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.json.JSONException;

public class MDDiscovery {
    /**
     * Upper bound in seconds for one listing pass; the timeout starts at 1 and grows by the
     * interval after each pass.
     */
    private static final int MYDLINK_DISCOVERY_MAXIMUM_TIMEOUT = 8;
    private static final int MYDLINK_DISCOVERY_INTERVAL = 1;
    public static final int MYDLINK_DISCOVERY_TIME_DEFAULT = 20;
    private static final String MYDLINK_DEVICE_SERVICE = "_dhnap._tcp.local.";
    private static final String TAG = "MDDiscovery";

    /**
     * Synchronized because the worker thread writes to it while other threads read or clear it.
     */
    private Map<String, MDNode> mNodes = Collections.synchronizedMap(new HashMap<String, MDNode>());
    private DiscoveryThread mDiscoveryThread;
    private Context mContext = null;

    /**
     * Built without a looper argument, so it posts to the looper of the thread that constructs
     * this object; that thread must have one.
     */
    private Handler mHandler = new Handler();

    public MDDiscovery(Context context) {
        mContext = context;

        EventBus.getDefault().register(this);
    }

    public void startDiscovery(int period) {
        mHandler.removeCallbacks(stopDiscoveryCallback);

        if(mDiscoveryThread == null)
            mDiscoveryThread = new DiscoveryThread();

        mDiscoveryThread.startDiscovery();
        // The period is in seconds; the default of 20 stops the search about 20 seconds after the
        // last start call.
        mHandler.postDelayed(stopDiscoveryCallback, period*1000);
    }

    public void startDiscovery() {
        startDiscovery(MYDLINK_DISCOVERY_TIME_DEFAULT);
    }

    public void stopDiscovery() {
        mHandler.removeCallbacks(stopDiscoveryCallback);

        if(mDiscoveryThread != null) {
            mDiscoveryThread.stopDiscovery();
            // A thread cannot be started twice, so the reference is dropped and the next start
            // builds a new one.
            mDiscoveryThread = null;
        }
    }

    private void notifyDiscovered(MDNode node) {
        EventBus.getDefault().post(new EventDeviceDiscovered(node));
    }

    public MDNode getNode(String mac){
        return mNodes.get(mac);
    }

    private Runnable stopDiscoveryCallback = new Runnable() {
        @Override
        public void run() {
            stopDiscovery();
        }
    };
    private class DiscoveryThread extends Thread {
        private JmDNS mDns;
        /**
         * Volatile so the worker sees a stop request. It is checked only between passes, so the
         * thread ends after its current listing and pause finish.
         */
        private volatile boolean mIsRunning = false;
        private int mTimeout = 1;

        public void startDiscovery() {
            LogUtil.v(TAG, "Starting discovery thread");
            if(mIsRunning)
                reset();
            else {
                mIsRunning = true;
                start();
            }
        }

        public void stopDiscovery() {
            LogUtil.v(TAG, "Stoping discovery thread");
            mIsRunning = false;
        }

        /**
         * Extends a running search, and the listing timeout begins again from 1 second.
         */
        public void reset() {
            mIsRunning = true;
            mTimeout = 1;
        }

        @Override
        public void run() {
            WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            // Wi-Fi drops multicast packets unless this lock is held; it is released after the
            // loop ends.
            WifiManager.MulticastLock lock = wifi.createMulticastLock("HeeereDnssdLock");
            lock.setReferenceCounted(true);
            lock.acquire();

            // Binds JmDNS to the device's Wi-Fi IPv4 address. If creation fails, mDns stays null
            // and the thread only releases the lock.
            String ip = Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress());
            try {
                InetAddress address = InetAddress.getByName(ip);
                mDns = JmDNS.create(address);


            } catch (UnknownHostException e) {
                LogUtil.e(TAG, "Unable to create address for ip " + ip + " : " + e.getLocalizedMessage());
            } catch (IOException e){
                LogUtil.e(TAG, "Unable to create JmDNS for ip " + ip + " : " + e.getLocalizedMessage());
            }

            if (mDns != null) {
                while (mIsRunning) {
                    try {
                        LogUtil.v(TAG, "Discovery with timeout: " + mTimeout + " Seconds");
                        // Blocks for up to the timeout. Passes last 1, 2, up to 8 seconds, each
                        // followed by a one-second pause. A 20-second window therefore covers
                        // about five passes: 2+3+4+5+6 = 20.
                        ServiceInfo[] services = mDns.list(MYDLINK_DEVICE_SERVICE, mTimeout * 1000);
                        for (int i = 0; i < services.length; i++) {
                            ServiceInfo service = services[i];
                            try {
                                MDNode node = new MDNode(service);
                                String mac = node.getMACAddress();
                                // A later pass replaces the node for the same MAC. An event is
                                // posted on every pass for each service found, so subscribers see
                                // repeats.
                                mNodes.put(mac, node);

                                notifyDiscovered(node);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (mTimeout < MYDLINK_DISCOVERY_MAXIMUM_TIMEOUT)
                            mTimeout += MYDLINK_DISCOVERY_INTERVAL;

                        try {
                            Thread.sleep(1000);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }catch (IllegalStateException e) {
                        // Only the rest of this pass is skipped; the loop continues while the
                        // running flag stays set.
                        LogUtil.w(TAG, "Timer was cancelled caused by dns.list");
                        e.printStackTrace();
                    }
                };

                try {
                    mDns.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, "Unable to close JmDNS : " + e.getLocalizedMessage());
                }
                mDns = null;
            }

            lock.release();
        }
    }

    public class EventDeviceDiscovered{
        public MDNode node;

        public EventDeviceDiscovered(MDNode node) {
            this.node = node;
        }
    }

    /**
     * Any connectivity change clears the nodes found so far. A new default search starts only when
     * the active network is Wi-Fi, whether or not it is connected yet.
     */
    public void onEvent(MDConnectionManager.EventConnectionStateChanged evt){
        mNodes.clear();
        if(evt.isWifi())
            startDiscovery();
    }
}
