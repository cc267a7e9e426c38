/*
 * Shows a web page in a full-screen WebView with JavaScript on and the toolbar hidden, and closes
 * itself when the page navigates to one fixed callback URL. go stores the target URL in a static
 * field that onCreate then loads, so go must run first. A progress dialog is shown while each page
 * loads.
 */
package com.obnonor.dch.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.lib.utils.LogUtil;

import java.net.URLDecoder;

public class ForgetPasswordActivity extends BaseToolbarActivity {
    private final static String TAG = "ForgetPasswordActivity";

    /**
     * Set by go and read by onCreate; shared by all instances.
     */
    private static String FORGET_PASSWORD_URL = "";

    /**
     * Compared against the URL-decoded navigation target, so it is written in decoded form. The
     * match must be exact, including the trailing ampersand.
     */
    private static String CALLBACK_URL = "http://localhost/?error={\"type\":\"User\",\"code\":73,\"message\":\"current action is canceled by signin action.\"}&";

    public static void go(Activity from, String url) {
        FORGET_PASSWORD_URL = url;
        Intent intentToLogin = new Intent(from, ForgetPasswordActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings forward an existing instance of this activity and
        // clears the activities above it, instead of stacking a new one.
        intentToLogin.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intentToLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        from.startActivity(intentToLogin);
    }

    private WebView mLoginWebView;

    private WebViewClient mClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.e("shouldOverrideUrlLoading " + url);
            // The single-argument URLDecoder.decode uses the platform default charset.
            String urldecode = URLDecoder.decode(url);
            if (urldecode.equals(CALLBACK_URL)) {
                finish();
                // Returning true stops the WebView from loading the callback URL.
                return true;
            } else {
                // Any other URL falls through to the default handling, which lets the WebView load
                // it.
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each page start shows the dialog, and onPageFinished dismisses it.
            showProgressDialog();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LogUtil.e("onPageFinished " + url);
            dismissProgressDialog();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forget_password);
        getToolbar().setVisibility(View.GONE);

        mLoginWebView = (WebView) findViewById(R.id.forget_password_web_view);
        mLoginWebView.setWebViewClient(mClient);
        mLoginWebView.getSettings().setJavaScriptEnabled(true);
        mLoginWebView.loadUrl(FORGET_PASSWORD_URL);
    }
}
