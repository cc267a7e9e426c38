package com.obnonor.dch.gcm;

import android.app.Activity;
import android.os.Bundle;

import com.obnonor.dch.MDManager;
import com.obnonor.dch.ui.activity.MainActivity;
import com.obnonor.dch.ui.activity.SignInActivity;

/**
 * Opened by a push notification; the notification carries no data of its own. It brings the user
 * to the home screen when signed in, and to sign-in (which signs in again with a saved token)
 * otherwise, then closes.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MDManager manager = MDManager.getInstance();
        // getUsername gives an empty string when no user is signed in.
        if (manager != null && manager.getUsername().length() > 0) {
            MainActivity.go(this);
        } else {
            SignInActivity.go(this);
        }
        finish();
    }
}
