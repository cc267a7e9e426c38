/*
 * Runs the dialog that links one device, found by its MAC, to Weave. Pressing confirm shows a
 * spinner and starts Google sign-in. The ID token from the result goes to the cloud for a ticket
 * id, and that ticket is set on the device over HNAP. The device is then polled every five seconds
 * until it reports success or the tries run out. Cancel, back and every success or failure path go
 * through finishCallback, which reports once to the static listener and closes the screen.
 */
package com.obnonor.dch.weave.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.drarano.mydlinkmyhome.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.ApiException;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.cloud.MDCloud;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.oauth2.MDGoogleOAuth2Manager;
import com.obnonor.dch.oauth2.data.MDGoogleOAuth2Scopes;
import com.obnonor.lib.utils.LogUtil;

import java.io.Serializable;
import java.util.List;

import org.lanlato.utils.Promise;

public class ConnectWeaveDialogActivity extends FragmentActivity {
    private final String TAG = getClass().getSimpleName();
    private static final String KEY_MAC = "mac";

    private final String OAUTH2_WEAVE_CLIENT_ID = "YOUR_WEAVE_CLIENT_ID";
    private final String WEAVE_SCOPE = MDGoogleOAuth2Scopes
            .getScopeByType(MDGoogleOAuth2Scopes.WEAVE);
    /**
     * Request code for the sign-in activity; onActivityResult acts only on results that carry this
     * code.
     */
    private final int RC_SIGN_IN = 48763;

    private Dialog mProgressBarDialog;

    private MDGoogleOAuth2Manager mManager;

    private MDDevice mDevice;

    /**
     * Static because the listener is passed through show(), not through the Intent. A later show()
     * overwrites it, and onDestroy clears it when the activity finishes.
     */
    private static OnConnectFinishListener sListener;

    /**
     * With a limit of 5 and a 5 second period, a device that keeps answering IN_PROGRESS or ERROR
     * is queried five times. The sixth run, about 30 seconds after SetWeaveReg succeeds, reports
     * ERROR.
     */
    private final int GET_WEAVE_REG_MAX_COUNT = 5;
    private final int GET_WEAVE_REG_SECOND_PERIOD = 5;
    private Handler mHandler = new Handler();
    private int mTryGetWeaveRegCount = 0;
    private Runnable mHnapGetWeaveReg = new Runnable() {
        @Override
        public void run() {
            // The count is raised before the check, so runs 1 to 5 query the device and run 6 ends
            // the polling.
            mTryGetWeaveRegCount++;
            LogUtil.d(TAG, "Try hnap getWeaveReg count:" + mTryGetWeaveRegCount);
            if (mTryGetWeaveRegCount <= GET_WEAVE_REG_MAX_COUNT) {
                mDevice.hnapGetWeaveReg()
                        .done(new Promise.Done<MDDevice.MDDeviceWeaveStatus>() {

                            @Override
                            public void onDone(
                                    MDDevice.MDDeviceWeaveStatus result) {
                                LogUtil.d(TAG,
                                        "Hnap getWeaveReg result status:"
                                                + result.toString());
                                switch (result) {
                                    case SUCCESS:
                                        finishCallback(ConnectWeaveStatus.SUCCESS);
                                        break;
                                    case IN_PROGRESS:
                                    case ERROR:
                                        // Not done yet, or a transient error: schedule another
                                        // run, which also counts toward the limit.
                                        hnapGetWeaveReg();
                                        break;
                                }
                            }
                        }).fail(new Promise.Fail() {
                    @Override
                    public void onFail(Exception e) {
                        LogUtil.e(TAG, "Hnap getWeaveReg fail:" + e.getMessage());
                        // A failed request is retried the same way as an ERROR status instead of
                        // ending the flow at once.
                        hnapGetWeaveReg();
                    }
                });
            } else {
                finishCallback(ConnectWeaveStatus.ERROR);
            }
        }
    };

    /**
     * The listener is stored before the activity starts, so the new instance can read it in
     * finishCallback.
     */
    public static void show(Activity from, String deviceMac, OnConnectFinishListener listener) {
        Intent intent = new Intent(from, ConnectWeaveDialogActivity.class);
        intent.putExtra(KEY_MAC, deviceMac);
        sListener = listener;
        from.startActivityForResult(intent, 0x1c5b);
    }

    public enum ConnectWeaveStatus {
        SUCCESS,
        ERROR,
        CANCEL
    }

    public interface OnConnectFinishListener extends Serializable {
        public void onFinish(ConnectWeaveStatus status);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touching outside the dialog window does not close it, so leaving always goes through the
        // buttons or back.
        setFinishOnTouchOutside(false);
        // remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_connect_weave_dialog);
        initialInfo();
        initialManager();
        initialComponent();
        initialProgressBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            try {
                // getResult throws ApiException when sign-in failed, and that ends the flow with
                // ERROR through mDefaultFail.
                getWeaveTicketIdByToken(GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class).getIdToken());
            } catch (ApiException e) {
                mDefaultFail.onFail(e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the spinner here covers every way out, since finishCallback itself never
        // hides it.
        mProgressBarDialog.cancel();
        // Clears the static listener so it does not keep the caller alive after this activity is
        // gone. A rotation re-creates the activity, which still reports through it.
        if (isFinishing()) {
            sListener = null;
        }
        // Drops any pending poll so the runnable does not run against a destroyed activity.
        mHandler.removeCallbacks(mHnapGetWeaveReg);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back skips the default handling and goes through finishCallback, so the caller hears
        // CANCEL before the screen closes.
        finishCallback(ConnectWeaveStatus.CANCEL);
    }

    private void initialInfo() {
        String mac = getIntent().getStringExtra(KEY_MAC);
        mDevice = getDeviceByMac(mac);
    }

    private void initialManager() {
        mManager = new MDGoogleOAuth2Manager(
                this,
                OAUTH2_WEAVE_CLIENT_ID,
                WEAVE_SCOPE);

        mManager.connect();
    }

    private void initialComponent() {
        Button option1View = (Button) findViewById(R.id.dialog_confirm);
        option1View.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mProgressBarDialog.show();
                mManager.signIn(RC_SIGN_IN);
            }
        });

        Button option2View = (Button) findViewById(R.id.dialog_cancel);
        option2View.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishCallback(ConnectWeaveStatus.CANCEL);
            }
        });
    }

    private void initialProgressBar() {
        ProgressBar progressBar = new ProgressBar(
                this,
                null,
                android.R.attr.progressBarStyleLarge);
        RelativeLayout layout = new RelativeLayout(this);
        layout.setGravity(Gravity.CENTER);
        layout.addView(progressBar);
        mProgressBarDialog = new Dialog(this, R.style.DialogWithoutBorder);
        mProgressBarDialog.setContentView(layout);
        mProgressBarDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mProgressBarDialog.setCanceledOnTouchOutside(false);
        // Neither a touch nor back can dismiss the spinner, so it stays up until the activity is
        // destroyed.
        mProgressBarDialog.setCancelable(false);
    }

    /**
     * Scans a copy of the manager's list for an exact MAC match. With no match, or a null MAC, the
     * result is null. The result is also stored in mDevice.
     */
    private MDDevice getDeviceByMac(String mac) {
        MDDevice device = null;
        List<MDDevice> deviceList = MDManager.getInstance()
                .getDeviceListCopy();
        for (MDDevice d : deviceList) {
            if (d.getMACAddress().equals(mac)) {
                device = d;
                break;
            }
        }
        mDevice = device;
        return mDevice;
    }

    /**
     * Shared failure handler for the cloud step, the SetWeaveReg step and a failed sign-in: it
     * logs the message and reports ERROR.
     */
    private Promise.Fail mDefaultFail = new Promise.Fail() {
        @Override
        public void onFail(Exception e) {
            LogUtil.e(TAG, e.getMessage());
            finishCallback(ConnectWeaveStatus.ERROR);
        }
    };

    /**
     * Chain: token, then cloud ticket id, then HNAP SetWeaveReg on the device, then GetWeaveReg
     * polled until SUCCESS.
     */
    private void getWeaveTicketIdByToken(String token) {
        MDCloud cloud = MDManager.getInstance().getCloud();
        cloud.registerWeaveTicketId(token).done(new Promise.Done<String>() {

            @Override
            public void onDone(String ticketId) {
                LogUtil.d(TAG, "Get weave ticketId succeed. TicketId:" + ticketId);
                hnapSetWeaveReg(ticketId);
            }
        }).fail(mDefaultFail);
    }

    private void hnapSetWeaveReg(String ticketId) {
        mDevice.hnapSetWeaveReg(ticketId)
                .done(new Promise.Done<Boolean>() {

                    @Override
                    public void onDone(Boolean result) {
                        LogUtil.d(TAG, "Hnap SetWeaveReg succeed.");
                        // The Boolean result is not inspected; completion is confirmed only by
                        // polling GetWeaveReg.
                        hnapGetWeaveReg();
                    }
                }).fail(mDefaultFail);
    }

    private void hnapGetWeaveReg() {
        // The delay is in milliseconds: 5 * 1000L = 5000 ms. A reply that comes after the user
        // left polls no more.
        if (!isFinishing()) {
            mHandler.postDelayed(mHnapGetWeaveReg, GET_WEAVE_REG_SECOND_PERIOD * 1000L);
        }
    }

    private void finishCallback(ConnectWeaveStatus status) {
        // The listener is called before finish(), because finishing leads to onDestroy, which
        // nulls sListener. Once finishing, the caller has had its outcome; a reply to a screen
        // that was turned, after the new one was closed, has no caller left.
        if (isFinishing() || sListener == null) {
            return;
        }
        sListener.onFinish(status);
        finish();
    }
}
