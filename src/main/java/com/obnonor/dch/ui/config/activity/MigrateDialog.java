/*
 * Shows firmware upload progress for a legacy device and returns a promise that resolves true once
 * progress reaches 100. uploadFirmware shows the dialog, makes a fresh Deferred and starts the
 * upload with updateFirmwareProgress as its callback. Each callback's percentage goes through
 * updateProgress, which updates the text on the main thread. A failed upload is also sent through
 * updateProgress(100), which resolves the promise the same way. At 100 the OK button is
 * recoloured; tapping it shows a do-not-power-off alert using the caller's listener and cancels
 * this dialog.
 */
package com.obnonor.dch.ui.config.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.migrate.MDLegacyDevice;
import com.obnonor.lib.http.ProgressMultipartEntityCallback;
import com.obnonor.lib.utils.DialogUtil;
import com.obnonor.lib.utils.LogUtil;

import org.lanlato.utils.Deferred;
import org.lanlato.utils.Promise;

public class MigrateDialog extends Dialog {

    private final String                    TAG = "MigrateDialog";
    private TextView                        mDescription;
    private Button                          mBtnOk;
    private Context                         mContext;
    private String                          mDeviceName = "";
    private Deferred<Boolean>               mDeferred;
    private DialogInterface.OnClickListener mListener;

  public MigrateDialog(Context context, String deviceName) {
    super(context);
    mContext = context;
    mDeviceName = deviceName;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must come before setContentView to take effect.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_migrate_dialog);

    initialComponent();

    setCanceledOnTouchOutside(false);
    // Widens the dialog to full screen width, with height fitting its content.
    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  @Override
  public void show() {
    super.show();
    LogUtil.d(TAG, "Show upload firmware dialog!");
    closeScreenSleep();
  }

    private void initialComponent() {
        mDescription = (TextView) findViewById(R.id.migrateProgressDescription);
        // Starts the text at "0" percent before any callback arrives.
        mDescription.setText(String.format(mContext.getString(R.string.setup_dialog_uploadingfirmware), mDeviceName, "0"));
        mBtnOk = (Button) findViewById(R.id.migrateProgressBtnOk);
    }

    public Promise<Boolean> uploadFirmware(MDLegacyDevice legacyDevice) {
        // Without a listener, the alert's OK button does nothing.
        return uploadFirmware(legacyDevice, null);
    }

    public Promise<Boolean> uploadFirmware(MDLegacyDevice legacyDevice, DialogInterface.OnClickListener listener) {
        // show() runs onCreate on first display, so the views exist before any progress callback
        // touches them.
        show();
        this.mListener = listener;
        this.mDeferred = new Deferred<Boolean>();
        legacyDevice.uploadFirmware(mContext, updateFirmwareProgress).done(new Promise.Done<Boolean>() {
            @Override
            public void onDone(Boolean result) {
                LogUtil.w(TAG, "UploadFirmware onDone.");
            }
        }).fail(new Promise.Fail() {
            @Override
            public void onFail(Exception error) {
                LogUtil.w(TAG, "UploadFirmware fail.");
                // Forces the finished state so the dialog can be closed and the promise settles.
                updateProgress(100);
            }
        });
        return this.mDeferred.promise();
    }

    protected ProgressMultipartEntityCallback updateFirmwareProgress = new ProgressMultipartEntityCallback() {
        @Override
        public void onProgress(long uploadedBytes, long totalBytes) {
            // The division is done in float, so 512 of 2048 bytes gives 25.0, which becomes 25.
            // When totalBytes is 0, 0/0 gives NaN, which casts to 0. Any positive count over 0
            // gives Infinity, which casts to Long.MAX_VALUE and counts as finished.
            float percentage = 100.0F * uploadedBytes / totalBytes;
            long progress = (long) (percentage);
            updateProgress(progress);
        }
    };

    public void updateProgress(final long progress) {
        // Posts to the main looper because views may only be changed on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "Firmware upload:" + progress + "%");
                // Every call at or above 100 resolves again and re-installs the OK listener.
                // Before that the button has no listener set here.
                if (progress >= 100) {
                    LogUtil.d(TAG, "Firmware upload finished!");
                    if (mDeferred != null) {
                        LogUtil.w(TAG, "Upload firmware success.");
                        mDeferred.resolve(true);
                    }
                    mBtnOk.setTextColor(mContext.getResources().getColor(R.color.blue_config_dl_style));
                    mBtnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showDoNotPowerOffDialog();
                            cancel();
                        }
                    });
                }
                mDescription.setText(String.format(mContext.getString(R.string.setup_dialog_uploadingfirmware), mDeviceName, progress));
            }
        });
    }

    private void showDoNotPowerOffDialog() {
        LogUtil.d(TAG, "Show do not power off dialog!");
        // new Handler() binds to the calling thread's looper, which is the main thread here
        // because it runs from a click.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Falls back to an empty listener when none was given to uploadFirmware.
                DialogInterface.OnClickListener listener = mListener != null ? mListener : new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                };
                DialogUtil.alert(mContext, R.string.do_not_power_off_device, R.string.ok, listener);
            }
        });
    }

    private void closeScreenSleep() {
        // The flag stays on the window for as long as the dialog exists.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
