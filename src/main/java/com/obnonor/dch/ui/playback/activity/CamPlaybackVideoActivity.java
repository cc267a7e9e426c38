/*
 * Plays a recorded playback video whose path arrives in the intent, with a play/pause toggle, a
 * seek bar, elapsed and remaining time labels, and saving to the shared Movies directory. Playback
 * and UI refresh are started and stopped together: startDetectVideoProgress starts the video and
 * posts a runnable that refreshes the seek bar and labels every 100 ms, while
 * stopDetectVideoProgress pauses the video and removes that runnable. mLastPosition keeps the
 * position across pause, resume and configuration changes. mNeedToPlay records whether the user
 * paused, so releasing the seek bar resumes playback only if it was playing before.
 */
package com.obnonor.dch.ui.playback.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.MDBaseDevice;

import java.io.File;

import org.belderio.utils.ImageUtils;
import org.cylatro.utils.TimeUtils;

public class CamPlaybackVideoActivity extends CamPlaybackDefaultRotateActivity {

	/**
	 * Intent extra key that carries the video path from goActivityResult to initialInfo.
	 */
	private static final String EXTRA_VIDEO_PATH = "videoPath";

	private VideoView mVideoView;
	private TextView mEndTimeView, mStartTimeView;
	private SeekBar mSeekBar;

	private ImageView mToggle;
	private ImageView mDownload;

	private String mVideoPath;
	/**
	 * Set false only when the user pauses with the toggle; every startDetectVideoProgress sets it
	 * back to true.
	 */
	private boolean mNeedToPlay = true;
	/**
	 * Position in milliseconds used by onResume and onConfigurationChanged to seek back.
	 */
	private int mLastPosition = 0;

	/**
	 * Bound to the thread that constructs the activity, so the progress runnable runs on that
	 * thread's looper.
	 */
	private Handler mHandler = new Handler();

	// saves the video into the public movies directory
	private View.OnClickListener mOnDownloadClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String pathName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/MyDlinkHome";
			File dest = new File(pathName);
			String fileName = mNode.getDefaultName();
			// The same path string given to the video view is parsed as the source URI; the file
			// name comes from the node's default name.
			if (ImageUtils.saveVideoToFile(CamPlaybackVideoActivity.this, dest, fileName, Uri.parse(mVideoPath))) {
				showAlertDialog(R.string.ipcam_snapshot_alert_msg_success);
			} else {
				showTryAgainAlert();
			}

		}
	};

	private View.OnClickListener mToggleClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The choice follows the player's real state, not the button image.
			boolean isPlaying = mVideoView.isPlaying();
			if (isPlaying) {
				mNeedToPlay = false;
				stopDetectVideoProgress();
			} else {
				startDetectVideoProgress();
			}

		}
	};

	private SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Seek bar units are whole seconds, so progress 5 maps to 5500 ms, half a second into
			// that second.
			int time = (progress * 1000) + 500;
			// updateCurrentProgressUi also calls setProgress, which lands here with fromUser
			// false, so only a user drag seeks the video.
			if (fromUser) {
				mVideoView.seekTo(time);
				updateCurrentProgressUi();
			}
			// Recorded in both cases so resume and rotation return to the latest position.
			mLastPosition = time;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Pausing and stopping the runnable during a drag keeps the 100 ms refresh from moving
			// the thumb under the finger.
			stopDetectVideoProgress();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Playback restarts only if the user had not paused, since onStartTrackingTouch leaves
			// mNeedToPlay unchanged.
			if (mNeedToPlay) {
				startDetectVideoProgress();
			}

		}
	};

	private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			// 1) set to max value
			mSeekBar.setProgress(mVideoView.getDuration() / 1000);
			// 2) stop video progress callback
			stopDetectVideoProgress();
			// 3) set zero time value
			mEndTimeView.setText(TimeUtils.getMinSecByMillisecond(0));
		}
	};

	public static void goActivityResult(Activity activity, MDBaseDevice baseDevice, String nodeJsonObjectString, int requestCode,
			String pathString) {
		Intent intent = getDefaultIntent(activity, baseDevice, nodeJsonObjectString, CamPlaybackVideoActivity.class);
		intent.putExtra(EXTRA_VIDEO_PATH, pathString);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void initialInfo() {
		mVideoPath = getIntent().getStringExtra(EXTRA_VIDEO_PATH);
	}

	// let content view use your's layouts.
	@Override
	protected void setAllContentLayout(View fakeMainView, View fakeControlView, View fakeControlViewLandscape) {
		// get view instance
		View viewInContent = View.inflate(this, R.layout.cell_cam_playback_video_main, null);

		// setup your content view
		setLayoutInMainContent(viewInContent);

		// get view instance in control layout
		View viewInControlLayout = View.inflate(this, R.layout.cell_cam_playback_video_control, null);

		// setup your control content view
		setLayoutInControlContent(viewInControlLayout);

		// get view instance in control layout
		View viewInControlLayoutLandscape = View.inflate(this, R.layout.cell_cam_playback_video_control_landscape, null);

		// setup your control content view
		setLayoutLandscapeInControlContent(viewInControlLayoutLandscape);
	}

	@Override
	protected void initialControlLayoutComponent(View controlView) {

		mStartTimeView = (TextView) controlView.findViewById(R.id.cell_playback_seek_bar_start_time);
		mStartTimeView.setTextColor(getResources().getColor(isLandscapeMode() ? R.color.white : R.color.gray_cam_video_time));

		mEndTimeView = (TextView) controlView.findViewById(R.id.cell_playback_seek_bar_end_time);
		mEndTimeView.setTextColor(getResources().getColor(isLandscapeMode() ? R.color.white : R.color.gray_cam_video_time));

		mSeekBar = (SeekBar) controlView.findViewById(R.id.cell_playback_seek_bar);
		mSeekBar.setOnSeekBarChangeListener(mSeekBarListener);

		mToggle = (ImageView) controlView.findViewById(R.id.cell_playback_video_toggle);
		mToggle.setOnClickListener(mToggleClickListener);

		mDownload = (ImageView) controlView.findViewById(R.id.cell_playback_video_download);
		mDownload.setOnClickListener(mOnDownloadClickListener);
	}

	@Override
	protected void initialMainLayoutComponent(View mainView) {
		// connection video view
		mVideoView = (VideoView) mainView.findViewById(R.id.video_view);
		// The path is used as a URI, so both file paths and stream URLs in the extra go through
		// Uri.parse.
		mVideoView.setVideoURI(Uri.parse(mVideoPath));

		mVideoView.requestFocus();
		mVideoView.setOnCompletionListener(mOnCompletionListener);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// resume from the last known position
		mVideoView.seekTo(mLastPosition);
		startDetectVideoProgress();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// seek and play video and update SeekBar's progress
		mVideoView.seekTo(mLastPosition);
		// startDetectVideoProgress sets mNeedToPlay to true, so returning to the activity always
		// resumes playing, even after a user pause.
		startDetectVideoProgress();
	}

	@Override
	protected void onPause() {
		stopDetectVideoProgress();
		// Saved after the pause in stopDetectVideoProgress, so onResume seeks back to where
		// playback stopped.
		mLastPosition = mVideoView.getCurrentPosition();
		super.onPause();
	}

	private void startDetectVideoProgress() {
		mNeedToPlay = true;
		mVideoView.start();
		mToggle.setBackgroundResource(isLandscapeMode() ? R.drawable.btn_video_pause_landscape : R.drawable.btn_video_pause);
		// The first refresh runs as soon as the looper reaches it, and the runnable then schedules
		// itself again.
		mHandler.post(mDetectVideoProgress);
	}

	private void stopDetectVideoProgress() {
		mVideoView.pause();
		mToggle.setBackgroundResource(isLandscapeMode() ? R.drawable.btn_video_play_landscape : R.drawable.btn_video_play);
		// Removing the pending callback ends the 100 ms loop; the video itself is paused above.
		mHandler.removeCallbacks(mDetectVideoProgress);
	}

	private Runnable mDetectVideoProgress = new Runnable() {

		@Override
		public void run() {
			updateCurrentProgressUi();
			// Re-posts itself every 100 ms until stopDetectVideoProgress removes it.
			mHandler.postDelayed(this, 100);
		}
	};

	private void updateCurrentProgressUi() {
		int fullTime = mVideoView.getDuration();
		int currentTime = mVideoView.getCurrentPosition();
		int remainTime = fullTime - currentTime;

		// setup max duration 2 SeekBar
		mSeekBar.setMax(fullTime / 1000);

		// set current time 2 SeekBar
		mSeekBar.setProgress(currentTime / 1000);

		// set current MM::SS 2 TextView
		mStartTimeView.setText(TimeUtils.getMinSecByMillisecond(currentTime));

		// set Remain time 2 TextView
		mEndTimeView.setText(TimeUtils.getMinSecByMillisecond(remainTime));

	}

}
