/*
 * Shows an IFTTT activation PIN fetched from the cloud and sends the user to an IFTTT page given
 * by the caller. On start, and on each refresh tap, the PIN is requested asynchronously; on
 * success it is displayed, copied to the clipboard and announced with a toast. The go button opens
 * the page in a browser, then turns into a done button that returns to MainActivity.
 */
package com.obnonor.dch.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.cloud.MDCloud;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.ToastUtil;
import com.obnonor.utils.ClipBoardUtil;

import org.lanlato.utils.Promise;

public class IftttGetPinActivity extends BaseToolbarActivity {
    private static final String TAG = IftttGetPinActivity.class.getSimpleName();
    private Context mContext;

    private TextView mPinTextView;
    private ImageView mRefreshBtn;
    private TextView mGoIFTTTBtn;

    /**
     * Intent extra key under which go stores the page URL and getUrl reads it back.
     */
    private static final String EXTRA_URL_KEY = "Url";


    /**
     * The URL travels as an intent extra, so the launching code decides which page the go button
     * opens.
     */
    public static final void go(Context context, final String url) {
        Intent intent = new Intent(context, IftttGetPinActivity.class);
        intent.putExtra(EXTRA_URL_KEY, url);
    	context.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored before getPIN runs because the promise callbacks and click listeners use mContext
        // for the clipboard, toasts and navigation.
        mContext = this;

        initView();
        setToolbarTitle(R.string.ifttt_channel_activation);
        getPIN();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_quit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always returns true, so the menu event counts as handled whatever the item; only the
        // quit item does anything, returning to MainActivity with the back stack above it cleared.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.action_quit:
            	MainActivity.go(mContext);
                break;
        }

        return true;
    }

    private View.OnClickListener mRefreshListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	getPIN();
        }
    };

    private View.OnClickListener mGoIFTTTListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When the activity was started without the extra, url is null and the tap does
            // nothing, so the button keeps its original role.
            String url = getUrl();
            if (url != null) {
                LogUtil.i(TAG, url);
                openUrlInBrowser(url);
                // Done only after the browser intent has been started, so a second tap on the same
                // button runs mDoneListener instead of opening the page again.
                changeButtonState();
            }
        }
    };
    
    private View.OnClickListener mDoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	MainActivity.go(mContext);
        }
    };
    
    private void initView() {
        setContentView(R.layout.activity_ifttt_get_pin);

        mPinTextView = (TextView) findViewById(R.id.pin_text);
        mRefreshBtn = (ImageView) findViewById(R.id.refresh);
        mGoIFTTTBtn = (TextView) findViewById(R.id.go_ifttt);

        mRefreshBtn.setOnClickListener(mRefreshListener);
        mGoIFTTTBtn.setOnClickListener(mGoIFTTTListener);
    }

    private void getPIN() {
        // The dialog is dismissed in both the success and failure callbacks, so every request
        // leaves it closed.
        showProgressDialog();

        MDCloud cloud = MDManager.getInstance().getCloud();
        cloud.getIFTTTActivationPin()
            .done(new Promise.Done<String>() {
                @Override
                public void onDone(final String result) {
                    dismissProgressDialog();
                    mPinTextView.setText(result);
                    ClipBoardUtil.copyTextToClipBoard(mContext, result);
                    ToastUtil.show(mContext, R.string.ifttt_pin_copied_msg);
                }
            })
            .fail(new Promise.Fail() {
                @Override
                public void onFail(Exception e) {
                    dismissProgressDialog();
                    // The exception is not inspected; any failure leads to the same try-again
                    // alert, and the previous PIN text stays on screen.
                    showTryAgainAlert();
                }
            });
    }

    private String getUrl() {
        return getIntent().getStringExtra(EXTRA_URL_KEY);
    }

    private void openUrlInBrowser(final String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }
    
    private void changeButtonState() {
    	// Replacing the listener, not adding one, means the button now only navigates back.
    	mGoIFTTTBtn.setText(getResources().getString(R.string.done));
    	mGoIFTTTBtn.setOnClickListener(mDoneListener);
    }
    
}
