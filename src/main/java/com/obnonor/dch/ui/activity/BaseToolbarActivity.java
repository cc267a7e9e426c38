/*
 * Base activity that places each subclass layout inside a shared toolbar frame and offers helpers
 * for the title, the back control, a blocking progress dialog and alerts. setContentView must run
 * before any of these helpers, because it looks up the toolbar views and builds
 * mProgressBarDialog. Showing and dismissing the progress dialog are posted through one Handler,
 * so they run in call order from any thread, and onDestroy drops any still pending and closes the
 * dialog. The alert helpers go through runOnUiThread so worker threads can call them.
 */
package com.obnonor.dch.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.lib.utils.DialogUtil;

public class BaseToolbarActivity extends AppCompatActivity {
    /**
     * getClass() returns the runtime class, so the tag is the subclass's simple name both here and
     * after the reset in onCreate.
     */
    protected String TAG = this.getClass().getSimpleName();
    /**
     * Bound to the looper of the thread that creates the activity; show and dismiss posts run in
     * the order they were made.
     */
    private Handler mHandler = new Handler();
    protected Toolbar mToolbar;
    protected TextView mToolbarTitle;
    protected Button mToolbarLeftStringBtn;
    protected View mGrayLine;

    /**
     * Null until setContentView builds it, which is why onDestroy checks it.
     */
    protected Dialog mProgressBarDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = this.getClass().getSimpleName();
    }

    @Override
    protected void onDestroy() {
        // Drops the shows and dismisses still posted, and closes the dialog with the screen.
        mHandler.removeCallbacksAndMessages(null);
        if (mProgressBarDialog != null) {
            mProgressBarDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.activity_base_toolbar);
        ViewGroup contentView = (ViewGroup) findViewById(R.id.content_view);
        LayoutInflater.from(this).inflate(layoutResID, contentView, true);

        initComponent();

        // Runs on every setContentView call, replacing mProgressBarDialog with a new dialog that
        // is not yet showing.
        setProgressBar();
    }

    private void initComponent() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            // The action bar title is blanked because the title is shown in the separate
            // toolbar_title TextView.
            getSupportActionBar().setTitle("");
        }

        mToolbarLeftStringBtn = (Button) findViewById(R.id.toolbar_menu_string_left);
        mGrayLine = findViewById(R.id.toolbar_gray_line);
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Needs a layout with a toolbar so the support action bar exists; the text button is hidden so
     * only the arrow shows.
     */
    public void setToolbarBackEnabled(boolean isEnabled) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(isEnabled);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.menu_back);
        mToolbarLeftStringBtn.setVisibility(View.GONE);
    }

    /**
     * Text back button and home arrow are exclusive: this shows the button and turns the arrow
     * off, the reverse of setToolbarBackEnabled.
     */
    public void setToolbarBackString(String string, View.OnClickListener listener) {
        mToolbarLeftStringBtn.setText(string);
        mToolbarLeftStringBtn.setOnClickListener(listener);
        mToolbarLeftStringBtn.setVisibility(View.VISIBLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    public void setToolbarTitle(String string) {
        // Both title setters do nothing when the layout has no toolbar_title view.
        if (mToolbarTitle != null) {
            mToolbarTitle.setText(string);
        }
    }

    public void setToolbarTitle(int stringId) {
        if (mToolbarTitle != null) {
            mToolbarTitle.setText(getString(stringId));
        }
    }

    public String getToolbarTitle() {
        return mToolbarTitle.getText().toString();
    }

    private void setProgressBar() {
        // A large spinner centred in a RelativeLayout is the dialog's whole content.
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);

        RelativeLayout contentPanel = new RelativeLayout(this);
        contentPanel.setGravity(Gravity.CENTER);
        contentPanel.addView(progressBar);
        mProgressBarDialog = new Dialog(this, R.style.DialogWithoutBorder);
        mProgressBarDialog.setContentView(contentPanel);

        // A transparent window background leaves only the spinner visible, with no dialog box
        // around it.
        Drawable d = new ColorDrawable(Color.TRANSPARENT);
        mProgressBarDialog.getWindow().setBackgroundDrawable(d);
        // Neither the back key nor an outside touch closes it; only dismissProgressDialog does.
        mProgressBarDialog.setCanceledOnTouchOutside(false);
        mProgressBarDialog.setCancelable(false);
    }

    public void showProgressDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Nothing is shown once the user has left the screen.
                if (!isFinishing()) {
                    // Dialog.show is also called here when the dialog is already showing; it then
                    // stays open and is not shown twice.
                    mProgressBarDialog.show();
                }
            }
        });
    }

    public void dismissProgressDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Dialog.dismiss has no effect when the dialog is not showing, so an extra dismiss
                // does nothing.
                mProgressBarDialog.dismiss();
            }
        });
    }

    public void showTryAgainAlert() {
        showTryAgainAlert(null);
    }

    public void showTryAgainAlert(final DialogInterface.OnClickListener onClickListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtil.show(BaseToolbarActivity.this, R.string.sorry, R.string.please_try_again, R.string.ok, onClickListener, -1, null);
            }
        });
    }

    public void showAlertDialog(final int messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtil.alert(BaseToolbarActivity.this, messageId, R.string.ok);
            }
        });
    }

    protected void showUnsaveChangeDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtil.show(BaseToolbarActivity.this, R.string.alert_unsave_change, R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes closes the screen and drops the unsaved changes; No has a null
                        // listener.
                        BaseToolbarActivity.this.finish();
                    }
                }, R.string.no, null);
            }
        });

    }

    protected boolean isLandscapeMode() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    protected void showToolbar(boolean show) {
        // The toolbar and the gray line under it are always hidden or shown together.
        mToolbar.setVisibility(show ? View.VISIBLE : View.GONE);
        mGrayLine.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
