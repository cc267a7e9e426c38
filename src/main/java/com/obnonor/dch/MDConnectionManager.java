/*
 * Turns each connectivity broadcast into an EventBus event carrying the currently active network.
 * That network may be null when nothing is connected, and subscribers such as discovery react to
 * the event.
 */
package com.obnonor.dch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.greenrobot.event.EventBus;

public class MDConnectionManager extends BroadcastReceiver {
    private static final String TAG = "MDConnection";

    @Override
    public void onReceive(Context context,Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null here means there is no active network; the event keeps it, and its getters treat
        // null as disconnected.
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

        EventBus.getDefault().post(new EventConnectionStateChanged(netInfo));
    }

    /**
     * This is a non-static inner class, so each instance needs an enclosing receiver; subscribers
     * get it through EventBus.
     */
    public class EventConnectionStateChanged {
        NetworkInfo netInfo;

        public EventConnectionStateChanged(NetworkInfo netInfo) {
            this.netInfo = netInfo;
        }

        public boolean isConnected() {
            return netInfo != null ? netInfo.isConnected() : false;
        }

        public boolean isWifi() {
            return (netInfo != null) && (netInfo.getType() == ConnectivityManager.TYPE_WIFI);
        }

        /**
         * The SSID is taken from the network's extra info and is returned only for Wi-Fi, null
         * otherwise.
         */
        public String getSsid() {
            return isWifi() ? netInfo.getExtraInfo() : null;
        }
    }
}
