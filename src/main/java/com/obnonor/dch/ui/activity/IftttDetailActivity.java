/*
 * Shows an info screen for connecting to IFTTT. The connect button launches the IFTTT app when it
 * is installed, and otherwise opens the IFTTT channels web page. The underlined "more" link opens
 * one of two info pages, chosen by whether the cloud account is from the EU.
 */
package com.obnonor.dch.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.cloud.MDCloud;
import com.obnonor.utils.PackageUtil;

public class IftttDetailActivity extends BaseToolbarActivity {

    private static final String IFTTT_PACKAGE_NAME = "com.ifttt.ifttt";
    private static final String IFTTT_URL = "https://ifttt.com/channels";
    private static final String IFTTT_MORE_URL = "http://shop.vendor.example/ifttt";
    private static final String IFTTT_MORE_EU_URL = "http://www.vendor.example/uk/en/home-solutions/ifttt";

    private Context mContext;

    /**
     * Static entry point that starts this screen from any context.
     */
    public static final void go(Context context) {
        Intent intent = new Intent(context, IftttDetailActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ifttt_detail);

        initToolbar();
        initView();

        // Set after the listeners are attached, but only read when a click fires, which is after
        // onCreate returns.
        mContext = this;
    }

    private void initToolbar() {
        setToolbarTitle(getString(R.string.menu_ifttt));
        setToolbarBackEnabled(true);
    }

    private void initView() {
        TextView more = (TextView) findViewById(R.id.button_more);
        more.setPaintFlags(more.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        more.setOnClickListener(onMoreClickListener);

        Button btn = (Button) findViewById(R.id.connect_ifttt);
        btn.setOnClickListener(onConnectClickListener);
    }

    private View.OnClickListener onMoreClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MDCloud cloud = MDManager.getInstance().getCloud();
            // EU accounts get the EU page; all others get the general one.
            String url = cloud.fromEu() ? IFTTT_MORE_EU_URL : IFTTT_MORE_URL;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    };

    private View.OnClickListener onConnectClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Launches the installed app by package name, and falls back to the channels page in a
            // browser when the app is missing.
            if (PackageUtil.isPackageInstalled(mContext, IFTTT_PACKAGE_NAME)) {
                Intent intent = getPackageManager().getLaunchIntentForPackage(IFTTT_PACKAGE_NAME);
                startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(IFTTT_URL));
                startActivity(intent);
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ones not handled here; home simply closes the
        // screen.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
}
