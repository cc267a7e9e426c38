/*
 * A horizontal scroll view that inflates a row of IP camera controls and exposes each button to an
 * owner that handles the clicks. init binds the camera, sets the audio toggle and hides buttons
 * for features the camera lacks. The camera must be bound before refresh or loadDayNightMode,
 * which call it. refresh sends the audio toggle state to the camera and reads the day/night mode
 * back, updating the mode button's image on the main thread. Camera failures go to a replaceable
 * fail handler. Button selection is used as a highlight: toggleButton flips it, and reset or
 * resetExcept clears it.
 */
package com.obnonor.dch.ui.ipcam;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.ipcam.MDBaseIpcam;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.lanlato.utils.Promise;

/**
 * Horizontally scrollable row of IP camera live view control buttons:
 * PTZ, audio, snapshot, resolution, day/night mode, privacy mode and playback.
 */
public class IPCamButtonLayout extends HorizontalScrollView {
    /**
     * Direct parent of every button; getButtonCount, getButtonAt and setOnChildClickListener all
     * walk its children in layout order.
     */
    private LinearLayout mButtonLayout;
    private ToggleButton mAudioBtn;
    private ImageButton mSnapshotBtn;
    private ImageButton mResolutionBtn;
    private ImageButton mDayModeBtn;
    private ToggleButton mPrivacyBtn;
    private ImageButton mPtzBtn;
    private ImageButton mPlaybackBtn;

    /**
     * Buttons that open a pop-up (resolution and day/night), filled once during construction.
     */
    private ArrayList<View> mTriggerPopUpBtns = new ArrayList<View>();

    /**
     * Set only through init; it is null until then.
     */
    private MDBaseIpcam mCam;
    public static final String TAG = IPCamButtonLayout.class.getSimpleName();

    public IPCamButtonLayout(Context context) {
        super(context);
        initView(context);
    }

    public IPCamButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Passing this as the root attaches the inflated views under this scroll view, so the
        // findViewById calls below can find them.
        View.inflate(context, R.layout.cell_cam_live_button_layout, this);
        mButtonLayout = (LinearLayout) findViewById(R.id.ipcam_streaming_buttons_layout);
        mPtzBtn = (ImageButton) mButtonLayout.findViewById(R.id.ipcam_streaming_ptz);
        mAudioBtn = (ToggleButton) mButtonLayout.findViewById(R.id.ipcam_streaming_audio);
        mSnapshotBtn = (ImageButton) mButtonLayout.findViewById(R.id.ipcam_streaming_snapshot);
        mResolutionBtn = (ImageButton) mButtonLayout.findViewById(R.id.ipcam_streaming_resolution);
        mDayModeBtn = (ImageButton) mButtonLayout.findViewById(R.id.ipcam_streaming_daymode);
        mPrivacyBtn = (ToggleButton) mButtonLayout.findViewById(R.id.ipcam_streaming_privacy);
        mPlaybackBtn = (ImageButton) mButtonLayout.findViewById(R.id.ipcam_streaming_playback);

        // Must follow the lookups, because it adds the button fields to the list.
        setupTriggerPopupBtns();
    }

    /**
     * Set up button if function is available or not.
     */
    public void init(MDBaseIpcam cam, boolean defaultAudioOn) {
        setCam(cam);
        // This only sets the toggle locally; the camera is told the audio state when refresh calls
        // loadAudio.
        mAudioBtn.setChecked(defaultAudioOn);
        // Hidden buttons stay in the layout, so they are still counted and still receive the child
        // click listener. Nothing here makes a hidden button visible again.
        if (!mCam.hasPTZ()) {
            mPtzBtn.setVisibility(GONE);
        }
        if (!mCam.hasSdPlayback()) {
            mPlaybackBtn.setVisibility(GONE);
        }
        if (!mCam.hasPrivacyMode()) {
            mPrivacyBtn.setVisibility(GONE);
        }
    }

    private void setCam(MDBaseIpcam cam) {
        mCam = cam;
    }

    /**
     * Builds a new map on each call, in order from 180p to 1080p. UNKNOWN reuses the 480p image.
     */
    public static LinkedHashMap<MDBaseIpcam.MDVideoResolution, Integer> getResolutionAndResIds() {
        LinkedHashMap<MDBaseIpcam.MDVideoResolution, Integer> ResIds = new LinkedHashMap<MDBaseIpcam.MDVideoResolution, Integer>();
        ResIds.put(MDBaseIpcam.MDVideoResolution._180p, R.drawable.selector_ipcam_resolution_180p);
        ResIds.put(MDBaseIpcam.MDVideoResolution._240p, R.drawable.selector_ipcam_resolution_240p);
        ResIds.put(MDBaseIpcam.MDVideoResolution._360p, R.drawable.selector_ipcam_resolution_360p);
        ResIds.put(MDBaseIpcam.MDVideoResolution._480p, R.drawable.selector_ipcam_resolution_480p);
        ResIds.put(MDBaseIpcam.MDVideoResolution._720p, R.drawable.selector_ipcam_resolution_720p);
        ResIds.put(MDBaseIpcam.MDVideoResolution._1080p, R.drawable.selector_ipcam_resolution_1080p);
        ResIds.put(MDBaseIpcam.MDVideoResolution.UNKNOWN, R.drawable.selector_ipcam_resolution_480p);

        return ResIds;
    }

    public static LinkedHashMap<MDBaseIpcam.MDDayNightMode, Integer> getDayNightModeAndResIds() {
        LinkedHashMap<MDBaseIpcam.MDDayNightMode, Integer> ResIds = new LinkedHashMap<MDBaseIpcam.MDDayNightMode, Integer>();
        ResIds.put(MDBaseIpcam.MDDayNightMode.Day, R.drawable.selector_ipcam_daymode_day);
        ResIds.put(MDBaseIpcam.MDDayNightMode.Night, R.drawable.selector_ipcam_daymode_night);
        ResIds.put(MDBaseIpcam.MDDayNightMode.Auto, R.drawable.selector_ipcam_daymode_auto);

        return ResIds;
    }

    private void setupTriggerPopupBtns() {
        mTriggerPopUpBtns.add(mResolutionBtn);
        mTriggerPopUpBtns.add(mDayModeBtn);
    }

    public boolean isTriggerPopUpBtn(View button) {
        // ArrayList.contains uses View.equals, which for plain views is identity, so only these
        // exact two button instances match.
        return mTriggerPopUpBtns.contains(button);
    }

    public int getButtonCount() {
        return mButtonLayout.getChildCount();
    }

    public View getButtonAt(int index) {
        return mButtonLayout.getChildAt(index);
    }

    public View getPTZBtn() {
        return mPtzBtn;
    }

    public ToggleButton getAudioBtn() {
        return mAudioBtn;
    }

    public View getSnapshotBtn() {
        return mSnapshotBtn;
    }

    public View getResolutionBtn() {
        return mResolutionBtn;
    }

    public View getDayNightBtn() {
        return mDayModeBtn;
    }

    public ToggleButton getPrivacyBtn() {
        return mPrivacyBtn;
    }

    public View getPlaybackBtn() {
        return mPlaybackBtn;
    }

    public void setOnChildClickListener(View.OnClickListener listener) {
        // Applies to every direct child, including buttons hidden by init.
        for (int index = 0; index < mButtonLayout.getChildCount(); index++) {
            View childView = mButtonLayout.getChildAt(index);
            childView.setOnClickListener(listener);
        }
    }

    public void resetExcept(View exceptView) {
        for (int index = 0; index < getButtonCount(); index++) {
            View child = getButtonAt(index);
            // A null exceptView clears every child; otherwise only that one view keeps its
            // selected state.
            if (exceptView == null || child != exceptView) {
                child.setSelected(false);
            }
        }
    }

    public void reset() {
        resetExcept(null);
    }

    public void toggleButton(View button) {
        button.setSelected(!button.isSelected());
    }

    public void refresh() {
        // Both calls are asynchronous and independent; neither waits for the other.
        loadAudio();
        loadDayNightMode();
    }

    private void loadAudio() {
        LogUtil.v(TAG, "loadAudio");
        // The state is read before the call so that the success callback re-applies the same value
        // that was sent.
        final boolean audioOn = mAudioBtn.isChecked();
        mCam.setAudio(audioOn)
                .done(new Promise.DoneOnMainThread<Boolean>() {
                    @Override
                    public void onDone(Boolean result) {
                        mAudioBtn.setChecked(audioOn);
                    }
                })
                .fail(mDefaultFail);
    }

    public void loadDayNightMode() {
        LogUtil.v(TAG, "loadDayNightMode");
        mCam.getDayNightMode(false)
                .done(new Promise.DoneOnMainThread<MDBaseIpcam.MDDayNightMode>() {
                    @Override
                    public void onDone(MDBaseIpcam.MDDayNightMode result) {
                        setDayModeBtnImage(result);
                    }
                })
                .fail(mDefaultFail);
    }

    public void setResolutionBtnImage(MDBaseIpcam.MDVideoResolution resolution) {
        // The resolution must be one of the map's keys; otherwise get returns null and unboxing it
        // to int throws NullPointerException.
        int resId = getResolutionAndResIds().get(resolution);
        setImageResource(mResolutionBtn, resId);
    }

    public void setDayModeBtnImage(MDBaseIpcam.MDDayNightMode mode) {
        // Like setResolutionBtnImage, the mode must be Day, Night or Auto for the lookup to unbox.
        int resId = getDayNightModeAndResIds().get(mode);
        setImageResource(mDayModeBtn, resId);
    }

    /**
     * Besides setting the image, this clears the button's selected highlight.
     */
    private void setImageResource(ImageButton button, int resId) {
        button.setImageResource(resId);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setSelected(false);
    }

    /**
     * The privacy toggle is never touched here, so it stays usable while the other controls are
     * disabled.
     */
    public void disableButtonClickableExceptPrivacyMode(boolean disable) {
        if (disable) {
            mPtzBtn.setEnabled(false);
            mAudioBtn.setEnabled(false);
            mResolutionBtn.setEnabled(false);
            mSnapshotBtn.setEnabled(false);
            mPlaybackBtn.setEnabled(false);
            mDayModeBtn.setEnabled(false);
        } else {
            mPtzBtn.setEnabled(true);
            mAudioBtn.setEnabled(true);
            mResolutionBtn.setEnabled(true);
            mSnapshotBtn.setEnabled(true);
            mPlaybackBtn.setEnabled(true);
            mDayModeBtn.setEnabled(true);
        }
    }

    /**
     * By default failures are ignored; replace it with setOnFailListener to report them.
     */
    private Promise.Fail mDefaultFail = new Promise.Fail() {
        @Override
        public void onFail(Exception e) {
            // nothing to do
        }
    };

    public void setOnFailListener(Promise.Fail fail) {
        mDefaultFail = fail;
    }
}
