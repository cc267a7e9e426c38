/*
 * When the push instance ID token is refreshed, asks the MDManager singleton to refresh its push
 * token, skipping this if no instance exists.
 */
package com.obnonor.dch.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.obnonor.dch.MDManager;

public class MDInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        MDManager manager = MDManager.getInstance();
        if (manager != null){
            manager.refreshPushToken();
        }
    }
}
