package com.obnonor.dch.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.drarano.mydlinkmyhome.R;

/**
 * Shows the terms of use (which 0) or the privacy policy (which 1), the two items of the sign-up
 * screen's terms dialog, as pages from the app's assets.
 */
public class SignUpTermsActivity extends BaseToolbarActivity {

    public static final String EXTRA_WHICH = "ExtraWhich";

    public static final int TERMS_OF_USE = 0;
    public static final int PRIVACY_POLICY = 1;

    private static final String TERMS_OF_USE_URL = "file:///android_asset/terms_of_use.html";
    private static final String PRIVACY_POLICY_URL = "file:///android_asset/privacy_policy.html";

    public static void go(Activity from, int which) {
        Intent intent = new Intent(from, SignUpTermsActivity.class);
        intent.putExtra(EXTRA_WHICH, which);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_terms);

        boolean isPrivacy = getIntent().getIntExtra(EXTRA_WHICH, TERMS_OF_USE) == PRIVACY_POLICY;
        setToolbarTitle(isPrivacy ? R.string.privacy_policy : R.string.terms_of_use);
        setToolbarBackEnabled(true);

        WebView webView = (WebView) findViewById(R.id.signup_terms_web_view);
        webView.loadUrl(isPrivacy ? PRIVACY_POLICY_URL : TERMS_OF_USE_URL);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
