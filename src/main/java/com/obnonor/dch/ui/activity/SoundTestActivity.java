/*
 * Plays one of two alarm sounds when its button is tapped, animates the device image while the
 * sound plays, and disables both buttons until playback ends. The flag mIsAlarm is shared state:
 * playAlarm sets it, and the completion listener, stopPlayer and onDestroy clear it. While it is
 * true, further taps are ignored and mPlayer holds a live player that must be released. Leaving
 * through the toolbar home or the back key releases the player before the activity finishes.
 */
package com.obnonor.dch.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.drarano.mydlinkmyhome.R;

public class SoundTestActivity extends BaseToolbarActivity {

    private ImageView mDeviceImageView;
    private ImageView mSmokeButton;
    private ImageView mCoButton;
    private MediaPlayer mPlayer;
    /**
     * True only between playAlarm and the release of mPlayer, so it also marks whether mPlayer
     * still needs releasing.
     */
    private boolean mIsAlarm = false;

    public final static void go(Context context) {
        Intent intent = new Intent(context, SoundTestActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_test);
        initActionBar();
        initView();
    }

    private void initActionBar() {
        setToolbarBackEnabled(true);
        setToolbarTitle(R.string.detection_test);
    }

    private void initView() {
        mDeviceImageView = (ImageView) findViewById(R.id.device_image);
        mSmokeButton = (ImageView) findViewById(R.id.btn_smoke_alarm);
        mCoButton = (ImageView) findViewById(R.id.btn_co_alarm);

        mSmokeButton.setOnClickListener(mClickListener);
        mCoButton.setOnClickListener(mClickListener);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignores taps while a sound plays, so a second MediaPlayer is never created on top of
            // the live one.
            if (!mIsAlarm) {
            switch (v.getId()) {
                case R.id.btn_smoke_alarm:
                    mSmokeButton.setSelected(true);
                    playAlarm(R.raw.t3_smoke);
                    break;
                case R.id.btn_co_alarm:
                    mCoButton.setSelected(true);
                    playAlarm(R.raw.t4_co);
                    break;
            }
            }
        }
    };

    /**
     * Builds a new player for the given raw resource on each call. The flag is set before updateUI
     * so that the UI switches into the playing state.
     */
    private void playAlarm(int alarm) {
        mPlayer = MediaPlayer.create(this, alarm);
        mPlayer.setOnCompletionListener(mCompletionListener);
        mPlayer.start();
        mIsAlarm = true;
        updateUI();
    }

    /**
     * Fires when the sound ends on its own: it frees the player and returns the screen to idle,
     * re-enabling and deselecting both buttons.
     */
    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mPlayer.release();
            mIsAlarm = false;
            updateUI();
        }
    };

    private void updateUI() {
        if (mIsAlarm) {
            playAnimation();
            mSmokeButton.setEnabled(false);
            mCoButton.setEnabled(false);
        } else {
            mDeviceImageView.setBackgroundResource(R.drawable.sound_test_off);
            mSmokeButton.setEnabled(true);
            mCoButton.setEnabled(true);
            mSmokeButton.setSelected(false);
            mCoButton.setSelected(false);
        }
    }

    /**
     * Sets the animation as the background, then starts it on the next pre-draw pass. The listener
     * removes itself first, so the animation starts only once, and returning true lets that frame
     * draw.
     */
    private void playAnimation(){
        mDeviceImageView.setBackgroundResource(R.anim.sound_alarm_anim);
        final AnimationDrawable anim = (AnimationDrawable) mDeviceImageView.getBackground();

        ViewTreeObserver vto = mDeviceImageView.getViewTreeObserver();
        vto.addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        mDeviceImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                        anim.start();
                        return true;
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                stopPlayer();
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        stopPlayer();
    }

    private void stopPlayer() {
        // Releases only while the flag is set, so a player already freed by the completion
        // listener is not released twice.
        if(mIsAlarm){
            mPlayer.release();
            mIsAlarm = false;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Covers destruction by any other route while a sound is still playing.
        if (mIsAlarm) {
            mPlayer.release();
            mIsAlarm = false;
        }
        super.onDestroy();
    }
}
