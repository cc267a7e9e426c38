/*
 * Asks the user to put the phone back on the home router's Wi-Fi after device setup, then
 * continues to the device search. A loading overlay stays for 10 s; after that, the screen moves
 * on by itself if the current SSID already equals the target. Otherwise the Next button moves on
 * without any SSID check. The back key is ignored, so the screen is left only by moving forward.
 */
package com.obnonor.dch.ui.config.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.config.ConfigDefaultManual;
import com.obnonor.dch.ui.activity.BaseToolbarActivity;
import com.obnonor.dch.ui.view.ScrollableTextView;

import org.cylatro.utils.Wifi;

public class GuideConnectToRouterActivity extends BaseToolbarActivity {

    private ConfigDefaultManual mConfiguration;

    private ScrollableTextView mTopDescriptionTextView;
    private TextView mBottomDescriptionTextView;
    private Button mNextButton;
    private String mTargetSSID;

    private RelativeLayout mLoading;

    /**
     * The configuration and target SSID travel as intent extras that initialComponent reads back.
     */
    public static void go(Context context, ConfigDefaultManual configuration, String targetSSID) {
        Intent intent = new Intent(context, GuideConnectToRouterActivity.class);
        intent.putExtra("configuration", configuration);
        intent.putExtra("SSID", targetSSID);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_connect_to_router);
        setToolbarTitle(R.string.guide_connect_to_router_activity_action_title);

        initialComponent();
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    private void initialComponent() {
        mConfiguration = (ConfigDefaultManual) getIntent().getSerializableExtra("configuration");
        mTargetSSID = getIntent().getStringExtra("SSID");

        // IP cameras get their own top text, and every other device gets the generic one.
        String description = mConfiguration.isIpcamDevice()? getString(R.string.setup_content_suremobileipcam) : getString(R.string.setup_content_suremobile);
        mTopDescriptionTextView = (ScrollableTextView) findViewById(R.id.config_connect_to_router_description_top);
        mTopDescriptionTextView.setText(description);

        mBottomDescriptionTextView = (TextView) findViewById(R.id.config_connect_to_router_description_bottom);
        // The same description format as on the device-connection screen is reused, filled with
        // the router SSID.
        mBottomDescriptionTextView.setText(Html.fromHtml(String.format(getString(R.string.config_connect_to_device_description), getString(R.color.blue_config_dl_style).substring(3), mTargetSSID)));
        mNextButton = (Button) findViewById(R.id.config_connect_to_router_button);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNextPage();
            }
        });

        mLoading = (RelativeLayout) findViewById(R.id.connect_router_full_loading_content);
        mLoading.setVisibility(View.VISIBLE);
        // After 10000 ms, the overlay is hidden, and the search starts automatically only if the
        // phone is on the target SSID.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mLoading.setVisibility(View.GONE);
                if(ssidIsCorrect()){
                    goNextPage();
                }
            }
        }, 10000);
    }

    private boolean ssidIsCorrect(){
        String currentSSID = Wifi.getCurrentWifiSSID(GuideConnectToRouterActivity.this);
        // The comparison is exact and case-sensitive, so only the very SSID passed to go() counts.
        return currentSSID.equals(mTargetSSID);
    }

    /**
     * Finishing here means the search screen does not come back to this guide.
     */
    private void goNextPage(){
        SearchingDeviceActivity.go(GuideConnectToRouterActivity.this, mConfiguration);
        finish();
    }
}
