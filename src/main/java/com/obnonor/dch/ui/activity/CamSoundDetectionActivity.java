/*
 * Shows and edits an IP camera's sound-detection setting: an on/off toggle and a threshold held by
 * a CamSoundDetectView, which also shows the live sound level. While the activity is started, the
 * camera's sound notifications are switched on, and SoundNotifyEvents arriving through EventBus
 * feed the current level to the view; onStop reverses both steps. The stored setting is read once,
 * on the first window focus gain, and is written back only when the toolbar back arrow is used.
 */
package com.obnonor.dch.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.ipcam.MDBaseIpcam;
import com.obnonor.dch.device.ipcam.MDSoundDetection;
import com.obnonor.dch.device.ipcam.soundnotify.SoundNotifyEvent;
import com.obnonor.dch.ui.view.CamSoundDetectView;

import de.greenrobot.event.EventBus;

import org.lanlato.utils.Promise;

public class CamSoundDetectionActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();

    private ToggleButton             mToggleButton;
    private CamSoundDetectView       mSoundDetectorView;

    /**
     * Mirrors the toggle: it is set by user clicks and by the loaded setting, and it is copied
     * into the saved setting.
     */
    private boolean                  mEnabled;
    private MDBaseIpcam              mCam;
    private boolean                  mSettingsRequested;

    public static void go(Context context, MDBaseDevice baseDevice) {
        final Intent intent = IntentWithDevice(context, CamSoundDetectionActivity.class, baseDevice);
        context.startActivity(intent);
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initialDevice();
        mCam = (MDBaseIpcam) mDevice;
        initView();
        initToolbar();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The camera is queried only on the first focus gain, so later focus changes keep any
        // unsaved toggle or limit edits in the view.
        if (hasFocus && !mSettingsRequested) {
            mSettingsRequested = true;
            initSoundDetection();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Notifications are enabled before registering and disabled after unregistering, so events
        // are handled only between onStart and onStop.
        setCurrentSoundNotify(true);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
        setCurrentSoundNotify(false);
    }

    // Option menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_quit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case android.R.id.home:
                // The back arrow saves and quit closes without saving; every item is reported as
                // handled.
                saveSoundDetection();
                break;
            case R.id.action_quit:
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // The back key shows the unsaved-change dialog rather than saving.
        showUnsaveChangeDialog();
        return;
    }

    // Init function
    private void initToolbar() {
        setToolbarTitle(getString(R.string.sound_detection));
        setToolbarBackEnabled(true);
    }

    private void initView() {
        this.setContentView(R.layout.activity_cam_sound_detection);
        mSoundDetectorView = (CamSoundDetectView) findViewById(R.id.cam_soundmeter_view);
        ((TextView)findViewById(R.id.detail_list_title)).setText(R.string.noise_level);

        mToggleButton = (ToggleButton) findViewById(R.id.detail_list_toggle);
        // A click listener rather than a checked-change listener, so the setChecked call in
        // initSoundDetection does not fire it; that callback updates mEnabled and the view itself.
        mToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEnabled = mToggleButton.isChecked();
                mSoundDetectorView.setLimitEnabled(mEnabled);
            }
        });
    }

    private void initSoundDetection() {
        mCam.getSoundDetection(false).done(new Promise.DoneOnMainThread<MDSoundDetection>() {
            @Override
            public void onDone(MDSoundDetection result) {
                mEnabled = result.enabled;
                mToggleButton.setChecked(mEnabled);
                mSoundDetectorView.setLimitEnabled(mEnabled);
                // The loaded threshold becomes the view's limit, which getLimitVolume returns when
                // saving.
                mSoundDetectorView.setLimitVolume(result.threshold);
            }
        });
    }

    private void setCurrentSoundNotify(boolean enable) {
        mCam.setSoundNotifyEnabled(enable);
    }

    public void onEventMainThread(final SoundNotifyEvent event) {
        // Events can carry other devices, so only those whose device equals this camera update the
        // meter.
        if (mCam.equals(event.getDevice())) {
            mSoundDetectorView.setCurrentVolume(event.getSoundValue());
        }
    }

    private void saveSoundDetection() {
        showProgressDialog();

        // Toggle on: the enabled flag and threshold are sent; toggle off: only the disable request
        // is sent.
        if (mToggleButton.isChecked()) {
            final MDSoundDetection info = getNewDetectionSetting();
            mCam.setSoundDetection(info)
                .done(new SaveDone())
                .fail(new DefaultFail(TAG + "saveMotionDetection", true));
        } else {
            mCam.setSoundDetectionEnabled(false).done(new SaveDone())
                    .fail(new DefaultFail(TAG + "saveMotionDetection", true));
        }
    }

    private MDSoundDetection getNewDetectionSetting() {
        final MDSoundDetection soundDetection = new MDSoundDetection();
        // Taken from mEnabled, which matches the toggle state when this is called from the checked
        // branch.
        soundDetection.enabled = mEnabled;
        soundDetection.threshold = mSoundDetectorView.getLimitVolume();
        return soundDetection;
    }

    // Save done
    private class SaveDone extends Promise.DoneOnMainThread<Void> {
        @Override
        public void onDone(Void result) {
            dismissProgressDialog();
            finish();
        }
    }
}
