/*
 * When Firebase issues a new instance ID token, asks the MDManager singleton to refresh its push
 * token, skipping this when no manager exists yet.
 */
package com.obnonor.dch.fcm;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.obnonor.dch.MDManager;

public class FcmInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        MDManager mgr = MDManager.getInstance();
        if(mgr != null) {
            mgr.refreshPushToken();
        }
    }
}
