/*
 * Shows a camera snapshot with a ceiling-mount toggle, previews the choice by rotating the image,
 * and saves it to the camera from the toolbar's home button. On create it reads the current
 * ceiling-mount state into both mRotate and the toggle, and requests a snapshot. Toggling flips
 * the preview 180 degrees relative to that stored state. Home shows a progress dialog, sends the
 * toggle state and finishes on success, while back opens the unsaved-changes dialog instead of
 * saving.
 */
package com.obnonor.dch.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.ipcam.MDBaseIpcam;
import com.obnonor.lib.cache.image.SixImageCache;

import org.belderio.utils.DeviceIconUtil;
import org.lanlato.utils.Promise;

public class CamCeilingMountActivity extends BaseActivity {
	private Context mContext = this;
	private ImageView mImageView;
	private MDBaseIpcam mCam;
	private ToggleButton mToggleButton;
	/**
	 * Ceiling-mount state read from the camera; the toggle is compared with it to decide whether
	 * the snapshot is rotated.
	 */
	private boolean mRotate = false;

	public static void go(Context context, MDBaseDevice device) {
		Intent intent = IntentWithDevice(context, CamCeilingMountActivity.class, device);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialDevice();
		mCam = (MDBaseIpcam) mDevice;
		initView();
		initToolbar();
		initToggle();
		initSnapshot();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_quit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Super runs first for every item, and true is returned in each case, so the event is
		// always consumed here.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home saves rather than just leaving; finishing happens in SaveDone once the
				// camera call succeeds.
				saveSetting();
				break;
			case R.id.action_quit:
				finish();
				break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		showUnsaveChangeDialog();
	}

	private void initToolbar() {
		setToolbarTitle(getString(R.string.image_settings));
		setToolbarBackEnabled(true);
	}

	private void initView() {
		setContentView(R.layout.activity_cam_ceiling_mount);
		TextView titleTextView = (TextView) findViewById(R.id.detail_list_title);
		titleTextView.setText(R.string.ceiling_mount);
		mImageView = (ImageView) findViewById(R.id.ipcam_snapshot_image);
		mToggleButton = (ToggleButton) findViewById(R.id.detail_list_toggle);
		mToggleButton.setOnCheckedChangeListener(mCheckedChangeListener);
	}

	private void initToggle() {
		mCam.getIsCeilingMount(false).done(new Promise.DoneOnMainThread<Boolean>() {
			@Override
			public void onDone(Boolean result) {
				// Set before setChecked so the listener that call triggers sees matching values
				// and keeps rotation at 0.
				mRotate = result;
				mToggleButton.setChecked(result);
			}
		});
	}

	private void initSnapshot() {
		mCam.getSnapshot(true).done(new Promise.Done<String>() {
			@Override
			public void onDone(String result) {
				// Evicts any cached image for this URL so the newly requested snapshot is loaded
				// instead of an older one.
				SixImageCache.getInstance(mContext).remove(result);
				DeviceIconUtil.loadPhotoFromUrl(mContext, mImageView, result, ImageView.ScaleType.FIT_XY);
			}
		});
	}

	private void saveSetting() {
		showProgressDialog();
		mCam.setCeilingMount(mToggleButton.isChecked()).done(new SaveDone())
				.fail(new DefaultFail("saveCeilingMount", true));
	}

	private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Example: the camera reports mounted (true); unchecking gives 180, and checking again
			// gives 0.
			mImageView.setRotation((mRotate == isChecked) ? 0f : 180f);
		}
	};

	private class SaveDone extends Promise.DoneOnMainThread<Boolean> {

		@Override
		public void onDone(Boolean result) {
			dismissProgressDialog();
			finish();
		}
	}
}
