/*
 * Shows a set of playback snapshot pictures, loaded from numbered temporary files, in a swipeable
 * pager with a row of little pictures that both follow and drive the page shown, and saves the
 * shown picture as a JPEG on request. initialAllPicture must fill mPictures before the pager
 * adapter and the little pictures are built, because both read that array by index. mCurrentIndex
 * is the shared cursor: the page listener writes it, the download button reads it, and
 * setCurrentItenByCurrentIndex uses it to restore the page when the main layout is built.
 */
package com.obnonor.dch.ui.playback.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.ui.playback.adapter.CamPlaybackSnapshotAdapter;
import com.obnonor.dch.ui.playback.view.CamPlaybackSnapshotViewPager;
import com.obnonor.dch.ui.view.CamPlaybackSnapshotPictureLayout;
import com.obnonor.dch.ui.view.CircleButtonLayout;

import java.io.File;

import org.belderio.utils.ImageUtils;

public class CamPlaybackSnapshotActivity extends CamPlaybackDefaultRotateActivity {

	private CamPlaybackSnapshotViewPager mPager;
	private CamPlaybackSnapshotAdapter mAdapter;
	/**
	 * One slot per node path, where slot i holds the decoded temp file i, or null when that file
	 * does not exist.
	 */
	private Bitmap[] mPictures;

	private CamPlaybackSnapshotPictureLayout mLittlePictureLayout;

	private ImageView mDownloadBtn;

	// index of the picture currently shown
	private int mCurrentIndex = 0;

	/**
	 * Toggling a little picture moves the viewPager to the same item.
	 */
	private CircleButtonLayout.OnCircleButtonToggledListener mCircleButtonToggledListener = new CircleButtonLayout.OnCircleButtonToggledListener() {

		@Override
		public void onToggled(int index) {
			// Selecting page i this way fires onPageSelected when the page changes, so
			// mCurrentIndex and the little picture selection follow without extra calls here.
			mPager.setCurrentItem(index, true);
		}
	};

	// control which little picture in mLittlePictureLayout is selected.
	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int i, float v, int i2) {
		}

		@Override
		public void onPageSelected(int current) {
			// 1) note current page
			mCurrentIndex = current;

			// 2) change current middole circle state
			mLittlePictureLayout.selectPicture(current);
		}

		@Override
		public void onPageScrollStateChanged(int i) {
		}
	};

	// saves the current picture into the public pictures directory
	private View.OnClickListener mOnDownloadClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Pictures go into a MyDlinkHome folder under the shared Pictures directory.
			File dest = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/MyDlinkHome");
			Bitmap destBitmap = mPictures[mCurrentIndex];
			// The name is read from the node's name list at the same index as the picture, so
			// names and paths must be in the same order.
			String fileName = mNode.getNames().get(mCurrentIndex);
			// Quality 100 is the top JPEG quality; on failure the user is offered a retry dialog
			// instead of the success message.
			if (ImageUtils.saveBitmapToFile(CamPlaybackSnapshotActivity.this, dest, fileName, destBitmap, Bitmap.CompressFormat.JPEG, 100)) {
				showAlertDialog(R.string.ipcam_snapshot_alert_msg_success);
			} else {
				showTryAgainAlert();
			}
		}
	};

	public static void goActivityResult(Activity activity, MDBaseDevice baseDevice, String nodeJsonObjectString, int requestCode) {
		// The base intent carries the device and node JSON, and it is started for a result so the
		// caller gets it back with requestCode.
		Intent intent = getDefaultIntent(activity, baseDevice, nodeJsonObjectString, CamPlaybackSnapshotActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void initialInfo() {
		initialAllPicture();
	}

	// let content view use your's layouts.
	@Override
	protected void setAllContentLayout(View fakeMainView, View fakeControlView, View fakeControlViewLandscape) {
		// get view instance
		View viewInContent = View.inflate(this, R.layout.cell_cam_playback_snapshot_main, null);

		// setup your content view
		setLayoutInMainContent(viewInContent);

		// get view instance in control layout
		View viewInControlLayout = View.inflate(this, R.layout.cell_cam_playback_snapshot_control, null);

		// setup your control content view
		setLayoutInControlContent(viewInControlLayout);

		// get view instance in control layout
		View viewInControlLayoutLandscape = View.inflate(this, R.layout.cell_cam_playback_snapshot_control_landscape, null);

		// setup your control content view
		setLayoutLandscapeInControlContent(viewInControlLayoutLandscape);
	}

	@Override
	protected void initialControlLayoutComponent(View controlView) {
		initialDownloadBtn(controlView);
		initialLittlePictureLayout(controlView);
	}

	@Override
	protected void initialMainLayoutComponent(View mainView) {
		initialPagerAndAdapter(mainView);
		// Shows the page held in mCurrentIndex, 0 on the first build, and marks the matching
		// little picture.
		setCurrentItenByCurrentIndex();
	}

	private void initialAllPicture() {
		mPictures = new Bitmap[mNode.getPaths().size()];
		// The temp path is a prefix: picture i is read from the prefix followed by i, so the third
		// picture is prefix + "2".
		String filePath = ImageUtils.getBitmapFileTempPath();
		for (int i = 0; i < mNode.getPaths().size(); i++) {
			getPictureFromFile(filePath, i);
		}
	}

	private void initialDownloadBtn(View controlView) {
		mDownloadBtn = (ImageView) controlView.findViewById(R.id.playback_snapshot_download);
		mDownloadBtn.setOnClickListener(mOnDownloadClickListener);
	}

	private void initialLittlePictureLayout(View controlView) {
		mLittlePictureLayout = (CamPlaybackSnapshotPictureLayout) controlView.findViewById(R.id.playback_snapshot_icon_array_content);
		mLittlePictureLayout.setOnCircleButtonToggledListener(mCircleButtonToggledListener);

		// only create the little pictures once
		if (mLittlePictureLayout.getChildCount() <= 0) {
			// Creation is skipped when the layout already has children, so a repeated call does
			// not add a second row; the orientation flag is passed on to the layout.
			mLittlePictureLayout.createPicturesByBitmaps(mPictures, isLandscapeMode());
		}
	}

	private void initialPagerAndAdapter(View mainView) {
		// The adapter gets the same array, so page i shows mPictures[i].
		mAdapter = new CamPlaybackSnapshotAdapter(getSupportFragmentManager(), mPictures);
		mPager = (CamPlaybackSnapshotViewPager) mainView.findViewById(R.id.playback_snapshot_pager);
		// Gap of 200 pixels between neighbouring pages.
		mPager.setPageMargin(200); // distance pixel between 2 pictures

		// reset the adapter: setAdapter(null) first and then setAdapter(new)
		mPager.setAdapter(null);
		mPager.setAdapter(mAdapter);
		mPager.addOnPageChangeListener(mPageChangeListener);

	}

	private void setCurrentItenByCurrentIndex() {
		mPager.setCurrentItem(mCurrentIndex, true);
		mLittlePictureLayout.selectPicture(mCurrentIndex);
	}

	private void getPictureFromFile(String filePath, int i) {
		File file = new File(filePath + i);
		// A missing file leaves the slot null; BitmapFactory.decodeFile also returns null when the
		// file cannot be decoded.
		if (file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			mPictures[i] = bitmap;
		}
	}

}
