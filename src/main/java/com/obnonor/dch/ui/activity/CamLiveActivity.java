/*
 * Shows a camera's live video stream and drives the camera from an on-screen control bar: PTZ
 * moves, audio, snapshot, resolution, day/night mode, playback list and privacy mode. onResume
 * registers for events and calls update then prepare on the camera. A READY state event runs
 * initCamConfigsAndUI, which fetches video profiles, picks the stored or first profile, builds the
 * popup windows once and calls refresh, which starts a texture player once the TextureView has its
 * surface. Player callbacks are moved to the UI thread, and every failure goes to
 * closeCamAndShowError, which stops the player and camera and shows one retry dialog; retry calls
 * prepare again and so leads to another READY event.
 */
package com.obnonor.dch.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.ipcam.MDBaseIpcam;
import com.obnonor.dch.device.ipcam.MDBaseIpcam.MDDayNightMode;
import com.obnonor.dch.device.ipcam.MDBaseIpcam.MDVideoResolution;
import com.obnonor.dch.device.ipcam.video.MDMotionJpegTexturePlayer;
import com.obnonor.dch.device.ipcam.video.MDNipcaTexturePlayer;
import com.obnonor.dch.device.ipcam.videoprofile.IpcamProfileInfo;
import com.obnonor.dch.device.ipcam.videoprofile.videoresolution.LHSeriesInitResolution;
import com.obnonor.dch.ui.ipcam.IPCamButtonLayout;
import com.obnonor.dch.ui.ipcam.IPCamPopupWindow;
import com.obnonor.dch.ui.ipcam.TouchController;
import com.obnonor.dch.ui.ipcam.TouchController.OnImageClickListener;
import com.obnonor.dch.ui.ipcam.TransformableTextureView;
import com.obnonor.dch.ui.playback.activity.CamPlaybackListActivity;
import com.obnonor.lib.player2.property.SixVideoPlayer;
import com.obnonor.lib.player2.video.SixPlayer;
import com.obnonor.lib.player2.video.SixUriTexturePlayer;
import com.obnonor.lib.utils.DialogUtil;
import com.obnonor.lib.utils.LogUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lanlato.utils.Promise;
import org.lanlato.utils.Promise.DoneOnMainThread;

/**
 * mVideoPlayer is shared state: loadVideo creates it only when it is null, and every stop site
 * nulls it afterwards, so the next loadVideo always builds a fresh player with the current codec
 * and profile.
 */
public class CamLiveActivity extends BaseActivity implements SixPlayer.OnPreparedListener, SixPlayer.OnErrorListener, OnImageClickListener, OnLayoutChangeListener, SixVideoPlayer.OnVideoSizeChangedListener {

    public static final String TAG = CamLiveActivity.class.getSimpleName();
    private static final String KEY_PREFERENCE_PROFILE = "IpcamProfileSharedPreferences";
    /**
     * Step sizes passed to setPTZ; the sign chosen in mOnPTZBtnCLickedListener sets the direction,
     * and the units are whatever setPTZ expects.
     */
    private static final int PTZ_TILTS_OFFSET = 32;
    private static final int PTZ_PANS_OFFSET = 8;

    private MDBaseIpcam mCam;
    /**
     * Local mirror of the camera's audio state, flipped only after setAudio succeeds.
     */
    private boolean mAudioOn = false;
    private boolean mPrivacyMode = false;
    private boolean mPTZOn = false;
    /**
     * Guards the error dialog so that repeated failures show it once; onDialogRetryClick clears
     * it.
     */
    private boolean mIsError = false;
    /**
     * Last mLiveLayout width seen by mOnGlobalLayoutListener; it starts at 0, so the first layout
     * with a non-zero width always resizes the privacy view.
     */
    private int oldPrivacyModeWidth = 0;
    /**
     * -1 means no profile chosen, which is also what loadCamProfileId returns when nothing is
     * stored for the device.
     */
    private int mCurrentProfileId = -1;

    private TransformableTextureView mLiveTextureView;
    private LinearLayout mPrivacyModeView;
    private SixUriTexturePlayer mVideoPlayer;

    private MenuItem mMenuBtn;
    private RelativeLayout mLiveLayout;
    private RelativeLayout mPtzControlBoard;
    private RelativeLayout mLoadingLayout;
    /**
     * Null until initCamConfigsAndUI gets the profiles, and getProfileById iterates it, so
     * loadVideo must not run before that.
     */
    private List<IpcamProfileInfo> mVideoProfiles;
    private IPCamButtonLayout mButtonsLayout;

    private IPCamPopupWindow mDayOptionsWindow;
    private IPCamPopupWindow mResolutionOptionsWindow;
    /**
     * Also serves as the "already built" flag: initPopUpWindows creates the windows only while
     * this is null, so they are built once per activity instance.
     */
    private ArrayList<IPCamPopupWindow> mPopupWindows;
    private FrameLayout mScrollBarLayout;

    /**
     * Both are written only after the camera accepts the change.
     */
    private MDDayNightMode mDayNightMode;
    private MDVideoResolution mResolution;

    /**
     * The intent carries the device through IntentWithDevice, and the caller's context starts it.
     */
    public static void go(Context context, MDBaseDevice baseDevice) {
        Intent intent = CamLiveActivity.IntentWithDevice(context, CamLiveActivity.class, baseDevice);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake while the stream is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LogUtil.v(TAG, "onCreate");

        initialDevice();
        // The device passed to go must be an MDBaseIpcam, or this cast throws ClassCastException.
        mCam = (MDBaseIpcam) mDevice;

        setContentView(R.layout.activity_cam_live);

        mLiveLayout = (RelativeLayout) this.findViewById(R.id.live_layout);
        mLiveTextureView = (TransformableTextureView) this.findViewById(R.id.live_texture);
        // Any resize of the texture view, such as after rotation, calls onLayoutChange, which
        // reapplies the content size and touch handling.
        mLiveTextureView.addOnLayoutChangeListener(this);

        mPrivacyModeView = (LinearLayout) this.findViewById(R.id.privacy_mode_view);
        mScrollBarLayout = (FrameLayout) this.findViewById(R.id.scrollview_bar);

        mPtzControlBoard = (RelativeLayout) this.findViewById(R.id.ptz_panel);
        // Every child of the PTZ panel gets the same listener, which tells buttons apart by view
        // id; a child whose id is not in its switch does nothing when clicked.
        for (int index = 0; index < mPtzControlBoard.getChildCount(); index++) {
            View ptzBtn = mPtzControlBoard.getChildAt(index);
            ptzBtn.setOnClickListener(mOnPTZBtnCLickedListener);
        }

        mLoadingLayout = (RelativeLayout) this.findViewById(R.id.progress_bar_layout);
        // Setting a listener, even a null one, makes the view clickable, so the loading overlay
        // takes the touches meant for the views beneath it.
        mLoadingLayout.setOnClickListener(null);

        mButtonsLayout = (IPCamButtonLayout) this.findViewById(R.id.scrollview_control_board);
        // Audio always starts as off here.
        mButtonsLayout.init(mCam, mAudioOn);
        mButtonsLayout.setOnChildClickListener(mOnButtonClicked);
        mButtonsLayout.setOnFailListener(defaultFail);

        // The system calls onConfigurationChanged only on later changes, so it is called once by
        // hand to lay out for the starting orientation.
        onConfigurationChanged(this.getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.v(TAG, "onConfigurationChanged");

        // Closes popups and resets the other buttons while leaving the PTZ button, and so the PTZ
        // panel, as they are.
        resetUI(mButtonsLayout.getPTZBtn());
        // In landscape the video fills the screen, with no toolbar or control bar; the bar comes
        // back only through a tap, which calls toggleButtonsLayout.
        if (isLandscapeMode()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getToolbar().setVisibility(View.GONE);
            mButtonsLayout.setVisibility(View.GONE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getToolbar().setVisibility(View.VISIBLE);
            mButtonsLayout.setVisibility(View.VISIBLE);
        }

        // New params are built each time so that rules from the previous orientation do not carry
        // over: in portrait the video sits between the toolbar and the control bar, and in
        // landscape it reaches the bottom.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        params.addRule(RelativeLayout.BELOW, R.id.toolbar);
        if (isLandscapeMode()) {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            params.addRule(RelativeLayout.ABOVE, R.id.scrollview_bar);
        }

        mLiveLayout.setLayoutParams(params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.v(TAG, "onResume");

        setToolbarTitle(mCam.getDisplayName());
        setToolbarBackEnabled(true);

        // Added here and removed in onPause, so the two always come in pairs.
        mPrivacyModeView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);

        // Registration is limited to the resumed period, so state events reach this activity only
        // while it is in the foreground.
        EventBus.getDefault().register(this);

        showLoadingLayout();
        // prepare's outcome does not come back through a promise; it arrives later as
        // EventIpcamStateChanged, and READY then loads profiles and video.
        mCam.update()
            .done(new Promise.Done<Boolean>(){
                @Override
                public void onDone(Boolean result) {
                    mCam.prepare();
                }
            })
            .fail(defaultFail);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.v(TAG, "onPause");

        // Dropping the player here means onResume's path builds a new one through loadVideo.
        if (mVideoPlayer != null) {
             mVideoPlayer.stop();
             mVideoPlayer = null;
        }

        mCam.stop();
        // The camera is stopped on every pause but closed only when the activity is finishing; a
        // backgrounded camera stays open and is prepared again on resume.
        if (isFinishing()) {
            mCam.close(true);
        }

        // A null exception view resets every button, closes any popup and hides the PTZ panel.
        resetUI(null);
        dismissLoadingLayout();

        mPrivacyModeView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cam_live, menu);

        // The first menu item is kept so that reloadPrivacyModeBtnAndState can disable it while
        // privacy mode is on.
        mMenuBtn = menu.getItem(0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always returns true, so every item counts as handled here.
        super.onOptionsItemSelected(item);

        switch(item.getItemId()) {
            // The home item is the toolbar back arrow enabled in onResume.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_info:
                DeviceDetailActivity.go(this, mDevice);
                break;
        }

        return true;
    }

    /**
     * EventBus finds this method by its name and calls it on the main thread; events arrive for
     * any camera, so only those whose ipcam equals mCam are handled.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(MDBaseIpcam.EventIpcamStateChanged event) {
        if (mCam.equals(event.ipcam)) {
            LogUtil.v(TAG, "EventIpcamStateChanged " + event.state.name());

            switch (event.state) {
                // READY arrives after every prepare (resume, retry, privacy mode turned off), and
                // each one reloads profiles and video; the popups are still built only once.
                case READY:
                    initCamConfigsAndUI();
                    break;
                case ERROR:
                    closeCamAndShowError();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPrepared(SixPlayer player) {
        LogUtil.v(TAG, "VideoPlayer.onPrepared");

        // Player callbacks may come from a non-UI thread, so view work is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The video size is known once the player is prepared, so the content size and
                // touch controller are applied again, and only then is the loading overlay
                // removed.
                setDigitalZoom();
                dismissLoadingLayout();
            }
        });
    }

    @Override
    public void onVideoSizeChanged(SixVideoPlayer player, final int width, final int height) {
        LogUtil.v(TAG, "VideoPlayer.onVideoSizeChanged: " + width + " , " + height);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hands the new frame size to the texture view, the same value setDigitalZoom
                // reads from the player's getters.
                mLiveTextureView.setContentSize(width, height);
            }
        });
    }

    @Override
    public void onError(SixPlayer player, int what, String extra) {
        LogUtil.e(TAG, "VideoPlayer.onError: " + what + " ( " + extra + " )");

        // Only errors from the current player count; once a player has been stopped, mVideoPlayer
        // is null and equals never matches it.
        if (player.equals(mVideoPlayer)) {
            closeCamAndShowError();
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        LogUtil.v(TAG, "onLayoutChange");
        setDigitalZoom();
    }

    /**
     * The content size is set only when a player exists, but a new TouchController always replaces
     * the previous touch listener, which discards any gesture state. Taps reach onImageClick only
     * in landscape, because in portrait the control bar is always visible.
     */
    private void setDigitalZoom() {
        if (mVideoPlayer != null) {
            mLiveTextureView.setContentSize(mVideoPlayer.getVideoWidth(), mVideoPlayer.getVideoHeight());
        }

        TouchController touchController = new TouchController(this, mLiveTextureView);
        mLiveTextureView.setOnTouchListener(touchController);

        if (isLandscapeMode()) {
            touchController.setOnImageClickListener(this);
        }
    }

    /**
     * If the surface texture already exists, playback starts now; otherwise it waits for
     * onSurfaceTextureAvailable, so the player never gets a null surface. The codec comes from
     * use264 in both paths.
     */
    private void loadVideo() {
        LogUtil.v(TAG, "Load Video");

        if (mLiveTextureView.getSurfaceTexture() != null) {
            loadVideo(mCam.use264());
        } else {
            mLiveTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    loadVideo(mCam.use264());
                }
                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { }
                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning true lets the TextureView release the SurfaceTexture.
                    return true;
                }
                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
            });
        }
    }

    private void loadVideo(boolean h264) {
        // The URL comes from the current profile; if getVideoStreamUrlFromProfile returns null,
        // the error path runs instead of playback.
        String videoUrl = mCam.getVideoStreamUrlFromProfile(getProfileById(mCurrentProfileId));

        if (videoUrl != null) {
            // A load finished during shutdown starts nothing.
            if (!isFinishing()) {
                if (mVideoPlayer == null) {
                    // An existing player is reused as is; a new one is an MDNipcaTexturePlayer for
                    // H.264 or an MDMotionJpegTexturePlayer otherwise, and both are given the
                    // camera's auth cookie.
                    if (h264) {
                        mVideoPlayer = new MDNipcaTexturePlayer(mCam.getAuthCookie());
                    } else {
                        mVideoPlayer = new MDMotionJpegTexturePlayer(mCam.getAuthCookie());
                    }
                }

                if (mVideoPlayer != null) {
                    SurfaceTexture surfaceTexture = mLiveTextureView.getSurfaceTexture();
                    // The surface and all three listeners are set on each load before
                    // setDataSource and start.
                    mVideoPlayer.setSurfaceTexture(surfaceTexture);
                    mVideoPlayer.setOnPreparedListener(this);
                    mVideoPlayer.setOnVideoSizeChangedListener(this);
                    mVideoPlayer.setOnErrorListener(this);
                    mVideoPlayer.setDataSource(videoUrl);
                    mVideoPlayer.start();
                } else {
                    closeCamAndShowError();
                }
            }
        } else {
            closeCamAndShowError();
        }
    }

    @Override
    public void onImageClick() {
        toggleButtonsLayout(0);
    }

    /**
     * Hiding is posted to run after delay milliseconds (0 for a tap, 500 after a control), while
     * showing is immediate. The PTZ button stays as it is in both cases.
     */
    private void toggleButtonsLayout(int delay) {
        if (mButtonsLayout.getVisibility() == View.VISIBLE) {
            mButtonsLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mButtonsLayout.setVisibility(View.GONE);
                }
            }, delay);
        } else {
            mButtonsLayout.setVisibility(View.VISIBLE);
        }
        resetUI(mButtonsLayout.getPTZBtn());
    }

    private OnClickListener mOnButtonClicked = new OnClickListener() {
        @Override
        public void onClick(View button) {
            // resetUI runs first, then toggleButton flips this button, so handlers such as
            // setPTZUI and setAudio read the state that follows the toggle.
            resetUI(button);

            mButtonsLayout.toggleButton(button);
            if (button == mButtonsLayout.getPTZBtn())
                setPTZUI();
            else if (button == mButtonsLayout.getAudioBtn())
                setAudio();
            else if (button == mButtonsLayout.getSnapshotBtn())
                setSnapshot();
            else if (button == mButtonsLayout.getResolutionBtn())
                mResolutionOptionsWindow.show(CamLiveActivity.this);
            else if (button == mButtonsLayout.getDayNightBtn())
                mDayOptionsWindow.show(CamLiveActivity.this);
            else if (button == mButtonsLayout.getPlaybackBtn())
                CamPlaybackListActivity.go(CamLiveActivity.this, mDevice);
            else if (button == mButtonsLayout.getPrivacyBtn())
                setPrivacyMode();

            // In landscape, buttons that open no popup hide the bar after 500 ms; popup buttons
            // leave it shown while their window is open.
            boolean isTriggerPopUpBtn = mButtonsLayout.isTriggerPopUpBtn(button);
            if (isLandscapeMode() && !isTriggerPopUpBtn)
                toggleButtonsLayout(500);
        }
    };

    private void setPTZUI() {
        // The panel follows the PTZ button's selected state as set by toggleButton.
        mPTZOn = mButtonsLayout.getPTZBtn().isSelected();
        mPtzControlBoard.setVisibility(mPTZOn ? View.VISIBLE : View.INVISIBLE);
    }

    private OnClickListener mOnPTZBtnCLickedListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.ipcam_streaming_ptz_up:
                    // Up and down change only the second setPTZ argument, and left and right only
                    // the first, with up and right positive.
                    mCam.setPTZ(0, PTZ_TILTS_OFFSET );
                    break;
                case R.id.ipcam_streaming_ptz_down:
                    mCam.setPTZ(0, -PTZ_TILTS_OFFSET);
                    break;
                case R.id.ipcam_streaming_ptz_left:
                    mCam.setPTZ(-PTZ_PANS_OFFSET, 0);
                    break;
                case R.id.ipcam_streaming_ptz_right:
                    mCam.setPTZ(PTZ_PANS_OFFSET, 0);
                    break;
                case R.id.ipcam_streaming_ptz_home:
                    mCam.setPTZGoHome();
                    break;
            }
        }
    };

    /**
     * The toggle is undone by setting the button back to mAudioOn, and the opposite state is
     * requested. Only when the promise completes do the field and the button flip. Example:
     * mAudioOn false → button unchecked → setAudio(true) → done → mAudioOn true, button checked.
     * On failure nothing changes.
     */
    private void setAudio() {
        mButtonsLayout.getAudioBtn().setChecked(mAudioOn);
        mCam.setAudio(!mAudioOn).done(new Promise.Done<Boolean>(){
            @Override
            public void onDone(Boolean result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAudioOn = !mAudioOn;
                        mButtonsLayout.getAudioBtn().setChecked(mAudioOn);
                    }
                });
            }
        });
    }

    private void setPrivacyMode() {
        // bEnable is the state the user is asking for, the opposite of mPrivacyMode.
        boolean bEnable = (!mPrivacyMode ? true : false);
        // Keep the button in its current state until the camera confirms the change
        mButtonsLayout.getPrivacyBtn().setChecked((bEnable ? false : true));
        LogUtil.e(TAG, "privacy mode previous state:" + mPrivacyMode);

        // Turning privacy mode off goes through a confirmation dialog. Turning it on first stops
        // the stream and the camera, then applies the state the camera reports back.
        if (!bEnable) {
            showDisablePrivacyModeDialog();
        } else {
            if (mVideoPlayer != null) {
                 mVideoPlayer.stop();
                 mVideoPlayer = null;
            }

            if (mCam != null && mCam.isReady()) {
                mCam.stop();
            }
            showLoadingLayout();
            mCam.setPrivacyMode(true).done(new DoneOnMainThread<Boolean>(){
                @Override
                public void onDone(Boolean enabled) {
                    dismissLoadingLayout();
                    reloadPrivacyModeBtnAndState(enabled);
                }
            }).fail(defaultFail);
        }
    }

    /**
     * The "no" button has no listener and only closes the dialog; "yes" runs
     * onDialogDisablePrivacyModeClick.
     */
    private void showDisablePrivacyModeDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!CamLiveActivity.this.isFinishing()) {
                    CamLiveActivity.this.dismissLoadingLayout();
                    DialogUtil.show(CamLiveActivity.this, R.string.in_privacy_mode_message, R.string.no, null, R.string.yes, onDialogDisablePrivacyModeClick);
                }
            }
        });
    }

    /**
     * Applies the camera-reported state everywhere at once: field, privacy button, clickability of
     * the other buttons, tap listener, info menu item, swap between video and privacy view, and
     * control bar colour.
     */
    private void reloadPrivacyModeBtnAndState(final boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CamLiveActivity.this.mPrivacyMode = enabled;
                CamLiveActivity.this.mButtonsLayout.getPrivacyBtn().setChecked(enabled);
                CamLiveActivity.this.mButtonsLayout.disableButtonClickableExceptPrivacyMode(enabled);

                setPrivacyModeListener(enabled);

                if (enabled) {
                    CamLiveActivity.this.mMenuBtn.setEnabled(false);
                    CamLiveActivity.this.mPrivacyModeView.setVisibility(View.VISIBLE);
                    CamLiveActivity.this.mLiveTextureView.setVisibility(View.GONE);
                    CamLiveActivity.this.mScrollBarLayout.setBackgroundColor(getResources().getColor(R.color.ipcam_controlbar_privacy_mode));
                } else {
                    CamLiveActivity.this.mMenuBtn.setEnabled(true);
                    CamLiveActivity.this.mLiveTextureView.setVisibility(View.VISIBLE);
                    CamLiveActivity.this.mPrivacyModeView.setVisibility(View.GONE);
                    CamLiveActivity.this.mScrollBarLayout.setBackgroundColor(getResources().getColor(R.color.ipcam_controlbar));
                }
            }
        });
    }

    DialogInterface.OnClickListener onDialogDisablePrivacyModeClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CamLiveActivity.this.showLoadingLayout();
                    CamLiveActivity.this.mCam.setPrivacyMode(false).done(new DoneOnMainThread<Boolean>(){
                        @Override
                        public void onDone(Boolean enabled) {
                            CamLiveActivity.this.dismissLoadingLayout();
                            reloadPrivacyModeBtnAndState(enabled);

                            // If the camera still reports privacy mode on after being asked to
                            // turn it off, the error path runs; otherwise prepare leads to READY,
                            // which reloads profiles and video.
                            if (enabled) {
                                CamLiveActivity.this.closeCamAndShowError();
                            } else {
                                CamLiveActivity.this.showLoadingLayout();
                                CamLiveActivity.this.mCam.prepare();
                            }
                        }
                    }).fail(defaultFail);
                }
            });
        }
    };

    /**
     * In privacy mode the texture view is hidden and its TouchController gets no taps, so this
     * listener on the privacy view gives the same landscape show/hide toggle.
     */
    OnClickListener privacyModeTouchListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isLandscapeMode()) {
                toggleButtonsLayout(0);
            }
        }
    };

    private void setPrivacyModeListener(boolean enable) {
        if (enable) {
            mPrivacyModeView.setOnClickListener(privacyModeTouchListener);
        } else {
            mPrivacyModeView.setOnClickListener(null);
        }
    }

    private void setSnapshot() {
        // getSnapshot yields a file path that is copied into the public pictures folder; showAlert
        // posts to the UI thread because these callbacks may run on another thread.
        mCam.getSnapshot(true)
            .done(new Promise.Done<String>() {
                @Override
                public void onDone(String snapShotPath) {
                    if (saveSnapshot(snapShotPath)) {
                        showAlert(R.string.ipcam_snapshot_alert_msg_success);
                    } else {
                        showAlert(R.string.please_try_again);
                    }
                }
            })
            .fail(new Promise.Fail() {
                @Override
                public void onFail(Exception e) {
                    showAlert(R.string.please_try_again);
                }
            });
    }

    /**
     * Returns true only when the whole copy finished and the media-scan broadcast was sent; any
     * IOException is printed and leaves the result false.
     */
    public boolean saveSnapshot(String snapshotFilePath) {
        boolean saved = false;

        File oldfile;
        InputStream in = null;
        OutputStream out = null;
        try {
            oldfile = new File(snapshotFilePath);
            in = new FileInputStream(oldfile);

            File outputFile = getSnapshotFile();
            out = new FileOutputStream(outputFile);

            // Copies in 8192-byte chunks, writing exactly len bytes each time, so the last partial
            // chunk is not padded.
            byte[] buf = new byte[8192];
            int len;

            while ((len = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, len);
            }

            // The streams are closed before the broadcast, so the file is complete when it is
            // scanned; closing them again in finally has no effect on file streams.
            out.close();
            in.close();

            // The scan is what makes the picture appear in gallery apps. The scanner only accepts
            // file URIs.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outputFile)));

            saved = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return saved;
    }

    private File getSnapshotFile() {
        // mkdirs returns false when the folder already exists, and that result is not checked; a
        // failure shows up as a FileNotFoundException in saveSnapshot.
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/MyDlinkHome");
        storageDir.mkdirs();
        // The name is the current time to the second in the default time zone, so two snapshots
        // taken within the same second get the same file name and the second replaces the first.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String fileName = format.format(System.currentTimeMillis()) + ".jpg";
        File file = new File(storageDir, fileName);
        LogUtil.d(TAG, "file path:" + file.getAbsolutePath());
        return file;
    }

    private void showAlert(int id) {
        final int msgId = id;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No dialog is shown for an activity that is already finishing.
                if (!CamLiveActivity.this.isFinishing()) {
                    DialogUtil.alert(CamLiveActivity.this, msgId, R.string.ok);
                }
            }
        });
    }

    private void initDayNightModePopUpWindow() {
        LogUtil.v(TAG, "init day night mode popup window");
        ArrayList<MDDayNightMode> dayNightModes = new ArrayList<MDDayNightMode>();
        // The modes come out in the LinkedHashMap's insertion order; null is passed as the
        // supported list, unlike the resolution window.
        LinkedHashMap<MDDayNightMode, Integer> modes =  IPCamButtonLayout.getDayNightModeAndResIds();
        for (Map.Entry<MDDayNightMode, Integer> entry : modes.entrySet())
            dayNightModes.add(entry.getKey());
        mDayOptionsWindow = initPopupWindow(R.layout.cell_cam_live_daynight_buttons, mButtonsLayout.getDayNightBtn(), dayNightModes, null);
        mDayOptionsWindow.setOnChildClickListener(mOnDayNightModeSelectedListener);
    }

    private OnClickListener mOnDayNightModeSelectedListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mDayOptionsWindow.dismiss();

            // The mode comes back from the view tag that setViewTag attached when the window was
            // built.
            final MDDayNightMode mode = (MDDayNightMode) v.getTag();

            mCam.setDayNightMode(mode)
                .done(new Promise.Done<Void>() {
                    @Override
                    public void onDone(Void result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The field and the button image change only after the camera
                                // accepts the mode; a failed request leaves both unchanged.
                                mDayNightMode = mode;
                                mButtonsLayout.setDayModeBtnImage(mDayNightMode);
                            }
                        });
                    }
                });

            if (isLandscapeMode())
                toggleButtonsLayout(500);
        }
    };

    private void initResolutionPopUpWindow() {
        LogUtil.v(TAG, "init resolution popup window");
        // The window exists only after the camera returns its supported resolutions, so it stays
        // null until then. It shows the full resolution list, with supportedResolutions passed so
        // the unsupported ones can be hidden.
        mCam.getVideoResolutionOptions(mCurrentProfileId, false)
            .done(new Promise.Done<List<MDVideoResolution>>() {
                @Override
                public void onDone(List<MDVideoResolution> result) {
                    ArrayList<MDVideoResolution> supportedResolutions = (ArrayList<MDVideoResolution>) result;

                    LogUtil.v(TAG, "supported resolutions" + result.toString());

                    ArrayList<MDVideoResolution> resolutions = new ArrayList<MDVideoResolution>();
                    LinkedHashMap<MDVideoResolution, Integer> resolutionAndIds = IPCamButtonLayout.getResolutionAndResIds();

                    for (Map.Entry<MDVideoResolution, Integer> entry : resolutionAndIds.entrySet()) {
                        resolutions.add(entry.getKey());
                    }

                    mResolutionOptionsWindow = initPopupWindow(R.layout.cell_cam_live_resolution_buttons, mButtonsLayout.getResolutionBtn(), resolutions, supportedResolutions);
                    mResolutionOptionsWindow.setOnChildClickListener(mOnResolutionSelectedListener);
                }
            })
            .fail(defaultFail);
    }

    private OnClickListener mOnResolutionSelectedListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mResolutionOptionsWindow.dismiss();

            final MDVideoResolution resolution = (MDVideoResolution) v.getTag();

            // Two ways of changing resolution: either switch to the profile whose current
            // resolution matches the choice, or set the new resolution on the current profile. If
            // the camera uses neither, the choice only closes the popup.
            if (mCam.useProfileChanged()) {
                int targetProfile = -1;
                // The loop does not break, so if several profiles match, the last one wins; enum
                // identity with == is enough for the match.
                for (IpcamProfileInfo profile : mVideoProfiles) {
                    if(profile.getCurrentResolution() == resolution)
                        targetProfile = profile.getProfileID();
                }

                if (targetProfile != -1) {
                    mCurrentProfileId = targetProfile;
                    // The chosen profile is saved per device, so the next visit starts from it
                    // through loadCamProfileId.
                    storeCamProfile();
                    updateVideoStreamByResolutionChanged(resolution);
                } else {
                    LogUtil.e(TAG, "Profile not found");
                    closeCamAndShowError();
                }
            } else if (mCam.useResolutionChanged()) {
                mCam.setVideoResolutionToProfileId(mCurrentProfileId, resolution)
                    .done(new Promise.Done<Void>(){
                        @Override
                        public void onDone(Void result) {
                            updateVideoStreamByResolutionChanged(resolution);
                        }
                    });
            }
        }
    };

    private void updateVideoStreamByResolutionChanged(final MDVideoResolution newResolution) {
        // The old player is stopped and nulled first, so the loadVideo posted below builds a new
        // player for the new profile or resolution.
        if (mVideoPlayer != null) {
             mVideoPlayer.stop();
             mVideoPlayer = null;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mResolution = newResolution;
                mButtonsLayout.setResolutionBtnImage(newResolution);
                showLoadingLayout();
                loadVideo();
            }
        });
    }

    /**
     * Sets the resolution button image from what the camera reports for the current profile.
     */
    public void loadResolution() {
        mCam.getVideoResolutionFromProfileId(mCurrentProfileId, true)
            .done(new DoneOnMainThread<MDVideoResolution>() {
                @Override
                public void onDone(MDVideoResolution result) {
                    mButtonsLayout.setResolutionBtnImage(result);
            }
        }).fail(defaultFail);
    }

    private void initCamConfigsAndUI() {
        // LHSeriesInitResolution.run is called before the profiles are read.
        LHSeriesInitResolution.run(this, mCam);

        // The codec follows the same use264 test as loadVideo, so the profiles listed match the
        // player that will be created.
        IpcamProfileInfo.CodecType codecType;
        if (mCam.use264()) {
            codecType = IpcamProfileInfo.CodecType.H264;
        } else {
            codecType = IpcamProfileInfo.CodecType.MJPEG;
        }

        mCam.getVideoProfiles(codecType, false)
            .done(new Promise.Done<List<IpcamProfileInfo>>() {
                @Override
                public void onDone(final List<IpcamProfileInfo> result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mVideoProfiles = result;
                            // Load previous profile id if exist
                            mCurrentProfileId = loadCamProfileId();
                            // With nothing stored, the first profile is used, so the list must not
                            // be empty in that case.
                            if( mCurrentProfileId == -1 ) {
                                mCurrentProfileId = mVideoProfiles.get(0).getProfileID();
                            }
                            // Popups are built before refresh, and both need mVideoProfiles and
                            // mCurrentProfileId set above.
                            initPopUpWindows();
                            refresh();
                        }
                    });
            }
        }).fail(defaultFail);
    }

    /**
     * Linear search by id; returns null when no profile has that id.
     */
    private IpcamProfileInfo getProfileById(int profileID) {
        for( IpcamProfileInfo profileInfo : mVideoProfiles ) {
            if( profileInfo.getProfileID() == profileID ) {
                return profileInfo;
            }
        }

        return null;
    }

    /**
     * The profile id is stored per device ID in a private preferences file, with -1 when none is
     * stored.
     */
    private int loadCamProfileId() {
        SharedPreferences pref = this.getSharedPreferences(KEY_PREFERENCE_PROFILE, Context.MODE_PRIVATE);
        return pref.getInt(mCam.getDeviceID(), -1);
    }

    private boolean storeCamProfile() {
        SharedPreferences pref = this.getSharedPreferences(KEY_PREFERENCE_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(mCam.getDeviceID(), mCurrentProfileId);
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    /**
     * Starts video, then asks for the current resolution, then refreshes the control buttons.
     */
    private void refresh() {
        loadVideo();
        loadResolution();
        mButtonsLayout.refresh();
    }

    /**
     * Closes popups and resets every button except exceptView; the PTZ panel is hidden unless the
     * PTZ button is the exception.
     */
    private void resetUI(View exceptView) {
        dismissPopUpWindows();
        mButtonsLayout.resetExcept(exceptView);

        if (exceptView != mButtonsLayout.getPTZBtn()) {
            mPtzControlBoard.setVisibility(View.INVISIBLE);
        }
    }

    public void showLoadingLayout() {
         mLoadingLayout.setVisibility(View.VISIBLE);
    }

    public void dismissLoadingLayout() {
         mLoadingLayout.setVisibility(View.INVISIBLE);
    }

    private void initPopUpWindows() {
        if (mPopupWindows == null) {
            LogUtil.v(TAG, "init pop up windows");
            mPopupWindows = new ArrayList<IPCamPopupWindow>();
            initDayNightModePopUpWindow();
            initResolutionPopUpWindow();
        }
    }

    /**
     * Inflated with no parent and registered in mPopupWindows, so that dismissPopUpWindows can
     * reach it; tags come from type, and supportType decides which views to hide.
     */
    private IPCamPopupWindow initPopupWindow(int layoutId, View anchor, List<?> type, List<?> supportType) {
        LinearLayout contentLayout = (LinearLayout) LayoutInflater.from(this).inflate(layoutId, null);
        IPCamPopupWindow window = new IPCamPopupWindow(contentLayout, anchor);
        window.setViewTag(type);
        window.hideUnsupportedViews(supportType);

        mPopupWindows.add(window);
        return window;
    }

    /**
     * Stops at the first window it finds showing.
     */
    private void dismissPopUpWindows() {
        if (mPopupWindows != null) {
            for (IPCamPopupWindow window : mPopupWindows)
                if (window.isShowing()) {
                    window.dismiss();
                    break;
                }
        }
    }

    ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Resizes only when the width changes, so setLayoutParams does not trigger a new
            // layout on every pass. Width matches mLiveLayout and height is 16:9, truncated; for
            // example a width of 1080 gives 1080 × 9 / 16 = 607.5, stored as 607.
            if (oldPrivacyModeWidth != mLiveLayout.getWidth()) {
                oldPrivacyModeWidth = mLiveLayout.getWidth();
                ViewGroup.LayoutParams privacyModeParams = mPrivacyModeView.getLayoutParams();
                privacyModeParams.width = mLiveLayout.getWidth();
                privacyModeParams.height = (int) (mLiveLayout.getWidth() * 9.0 / 16.0);
                mPrivacyModeView.setLayoutParams(privacyModeParams);
            }
        }
    };

    /**
     * The shared failure handler for camera promises: it logs the message and runs the error path.
     */
    Promise.Fail defaultFail = new Promise.Fail() {
        @Override
        public void onFail(Exception e) {
            LogUtil.e(TAG, "Error: " + e.getLocalizedMessage());
            closeCamAndShowError();
        }
    };

    /**
     * May be called from any thread: stopping runs right away, and the UI work is posted. The
     * camera is stopped and closed without the finishing flag only when it reports ready.
     */
    private void closeCamAndShowError() {
        if (mVideoPlayer != null) {
             mVideoPlayer.stop();
             mVideoPlayer = null;
        }

        if (mCam != null && mCam.isReady()) {
            mCam.stop();
            mCam.close(false);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!CamLiveActivity.this.isFinishing()) {
                    CamLiveActivity.this.dismissLoadingLayout();
                    // The flag stays set until onDialogRetryClick, so failures that pile up show
                    // only one dialog.
                    if (!mIsError) {
                        mIsError = true;
                        showErrorDialog();
                    }
                }
            }
        });
    }

    private void showErrorDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!CamLiveActivity.this.isFinishing()) {
                    CamLiveActivity.this.dismissLoadingLayout();
                    // "Cancel" only closes the dialog, leaving the screen without a stream;
                    // "retry" runs onDialogRetryClick.
                    DialogUtil.show(CamLiveActivity.this, R.string.alert_ipcam_tunnel_error, R.string.cancel, null, R.string.retry, onDialogRetryClick);
                }
            }
        });
    }

    DialogInterface.OnClickListener onDialogRetryClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Clearing the flag lets a later failure show the dialog again; prepare then leads to
            // READY as in onResume.
            mIsError = false;
            showLoadingLayout();
            mCam.prepare();
        }
    };
}
