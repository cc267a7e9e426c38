/*
 * Shows and edits an IP camera's motion-detection settings: an on/off toggle, a 5×5 grid of
 * selectable detection cells and a sensitivity seek bar. onCreate loads the device and builds the
 * views, then starts asynchronous reads whose main-thread callbacks fill in the toggle, the grid
 * and the seek bar, and a snapshot image is loaded into the detection image view. Cameras with a
 * PIR sensor take a separate path throughout: the grid is hidden and never built, the sensitivity
 * panel starts expanded, and PIR-specific getters and setters are used. Edits stay in the views
 * until the toolbar back arrow saves them, while the quit item closes without saving.
 */
package com.obnonor.dch.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.ipcam.MDBaseIpcam;
import com.obnonor.dch.device.ipcam.MDMotionDetection;

import org.belderio.utils.DeviceIconUtil;
import org.lanlato.utils.Promise;

public class CamMotionDetectionActivity extends BaseActivity {
	private static final String TAG = CamMotionDetectionActivity.class.getSimpleName();

	// Param
	private static final int DETECTION_AREA_COLUMN = 5;
	/**
	 * The grid is 5 by 5, so 25 cells; the loaded area array is indexed up to these bounds, so it
	 * must hold at least 5 rows of 5 entries.
	 */
	private static final int DETECTION_AREA_ROW = 5;

	// UI
	private LinearLayout mDetectionAreaLayout;
	private LinearLayout mSensitivityLayout;
	private View mSensitivityBarLayout;
	private TableLayout mDetectionTableLayout;
	private ImageView mIndicatorImageView;
	private SeekBar mSeekBar;
	private ToggleButton mToggleButton;
	private ScrollView mScrollView;

	// Data member
	private final Context mContext = this;
	/**
	 * Same object as mDevice, cast once in onCreate; the cast requires this screen to be started
	 * with an IP camera device.
	 */
	private MDBaseIpcam mCam;

	/**
	 * The device is packed into the intent by IntentWithDevice and read back by initialDevice in
	 * onCreate.
	 */
	public static void go(Context context, MDBaseDevice baseDevice) {
		final Intent intent = IntentWithDevice(context, CamMotionDetectionActivity.class, baseDevice);
		context.startActivity(intent);
		return;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Order matters: initialDevice must set mDevice before the cast, initView already calls
		// mCam.hasMotionPir(), and the init calls below read views that initView looks up.
		initialDevice();
		mCam = (MDBaseIpcam) mDevice;
		initView();
		initToolbar();

		// These calls start asynchronous reads whose callbacks may arrive in any order; each
		// callback writes to different views.
		initSnapshot();
		initToggle();
		initDetectionArea();
		initSensitivity();

		return;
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

		// The toolbar back arrow saves and the quit item closes without saving; true is returned
		// for every item, including unhandled ones.
		switch (item.getItemId()) {
		case android.R.id.home:
			saveMotionDetection();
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
		// The system back key goes through the unsaved-change dialog instead of saving or
		// finishing here.
		showUnsaveChangeDialog();
		return;
	}

/********************************************** Private Function ***********************************************/

	// Init function
	private void initToolbar() {
		setToolbarTitle(getString(R.string.motion_detection));
		setToolbarBackEnabled(true);
	}

	private void initView() {
		this.setContentView(R.layout.activity_cam_motion_detection);
		mScrollView = (ScrollView) findViewById(R.id.ipcam_motion_scrollview);
		mDetectionAreaLayout = (LinearLayout)findViewById(R.id.detection_area_layout);
		mSensitivityLayout = (LinearLayout)findViewById(R.id.sensitivity_layout);

		// Title
		((TextView)findViewById(R.id.detail_list_title)).setText(R.string.motion_detection);

		// Clean Area button
		final ImageView trashImage = (ImageView) findViewById(R.id.ipcam_detection_area_clean);
		trashImage.setOnClickListener(onCleanAreaListener);

		// Sensitivity area
		final View sensitivityTitleLayout = findViewById(R.id.ipcam_sensitivity);
		sensitivityTitleLayout.setOnClickListener(onExpandListener);

		// Title
		final TextView detailItemTitle = (TextView) sensitivityTitleLayout.findViewById(R.id.detail_list_title);
		detailItemTitle.setText(mContext.getString(R.string.sensitivity));

		// hide status icon
		final ImageView imageStatusView = (ImageView)sensitivityTitleLayout.findViewById(R.id.detail_list_image_status);
		imageStatusView.setVisibility(View.GONE);

		// Indicator Image
		mIndicatorImageView = (ImageView) sensitivityTitleLayout.findViewById(R.id.detail_list_indicator);

		// SeekBar layout
		mSensitivityBarLayout = findViewById(R.id.ipcam_sensitivity_seekbar);

		// Default no expand
		setSensitivityExpand(false);

		// PIR cameras have no area grid, so it is hidden and the sensitivity bar is opened; the
		// title is marked selected so that the first tap on it collapses the bar through
		// onExpandListener.
		if (mCam.hasMotionPir()) {
			mDetectionAreaLayout.setVisibility(View.GONE);
			sensitivityTitleLayout.setSelected(true);
			setSensitivityExpand(true);
		}
	}

	private void initSnapshot() {
		final ImageView imageView = (ImageView) findViewById(R.id.ipcam_detection_image);
		mCam.getSnapshot(false)
			.done(new Promise.Done<String>() {
				@Override
				public void onDone(String result) {
					DeviceIconUtil.loadPhotoFromUrl(mContext, imageView, result, ImageView.ScaleType.FIT_XY);
				}
			});
	}

	private void initToggle() {
		mToggleButton = (ToggleButton)findViewById(R.id.detail_list_toggle);
		mToggleButton.setOnCheckedChangeListener(mCheckedChangeListener);

		// Shared by both branches; setChecked also fires mCheckedChangeListener when the state
		// changes, so the detail panels end up matching the loaded value.
		Promise.Done<Boolean> getMotionDetectionEnabledDone = new Promise.DoneOnMainThread<Boolean>() {
			@Override
			public void onDone(Boolean result) {
				mToggleButton.setChecked(result);
				setDetailVisibility(result);
			}
		};

		if (mCam.hasMotionPir()) {
			mCam.getMotionDetectionPirEnabled(false)
				.done(getMotionDetectionEnabledDone);
		}
		else {
			mCam.getMotionDetectionEnabled(false)
				.done(getMotionDetectionEnabledDone);
		}
	}

	private void initDetectionArea() {
		if (!mCam.hasMotionPir()) {
			mDetectionTableLayout = (TableLayout) findViewById(R.id.ipcam_detection_table);

			// Layout Params
			final TableLayout.LayoutParams params = new TableLayout.LayoutParams();
			// Zero height with weight 1 makes the table split its height equally among the rows;
			// one params object is shared by all five rows.
			params.height = 0;
			params.weight = 1.f;

			mCam.getMotionDetectionArea(false)
				.done(new Promise.DoneOnMainThread<boolean[][]>() {
					@Override
					public void onDone(boolean[][] result) {
						// Builds the rows and then their cells; each cell's selected state, drawn
						// by the selector drawable, starts from result[i][j], so a smaller array
						// would throw an index exception here.
						for(int i=0; i<DETECTION_AREA_COLUMN; ++i) {
							final TableRow tableRow = new TableRow(mContext);
							tableRow.setLayoutParams(params);
							mDetectionTableLayout.addView(tableRow);

							for(int j=0; j<DETECTION_AREA_ROW; ++j) {
								final View cell = new View(mContext);
								cell.setBackground(getResources().getDrawable(R.drawable.selector_ipcam_motion_detection));
								cell.setSelected(result[i][j]);
								// Tapping a cell flips its selected state; nothing is sent until
								// save reads the states back.
								cell.setOnClickListener(onCellClicked);
								tableRow.addView(cell);
							}
						}	
					}
				});
		}
	}

	private void initSensitivity() {
		mSeekBar = (SeekBar)findViewById(R.id.seekbar);

		// The camera's value goes straight into the seek bar, and setProgress clamps values
		// outside the bar's range.
		Promise.Done<Integer> getMotionDetectionSensitivityDone = new Promise.DoneOnMainThread<Integer>() {
			@Override
			public void onDone(Integer result) {
				mSeekBar.setProgress(result);
			}
		};

		if (mCam.hasMotionPir()) {
			mCam.getMotionDetectionPirSensitivity(false)
				.done(getMotionDetectionSensitivityDone);
		}
		else {
			mCam.getMotionDetectionSensitivity(false)
				.done(getMotionDetectionSensitivityDone);
		}
	}

	// Set UI Visibility
	private void setDetailVisibility(boolean visible) {
		// GONE rather than INVISIBLE, so collapsed sections take no space.
		final int visibility = visible ? View.VISIBLE : View.GONE;

		// For PIR cameras the area layout stays hidden whatever the toggle says.
		if (!mCam.hasMotionPir()){
			mDetectionAreaLayout.setVisibility(visibility);
		}

		mSensitivityLayout.setVisibility(visibility);
	}
	private void setSensitivityExpand(boolean isExpanded) {
		if (isExpanded) {
			mIndicatorImageView.setImageResource(R.drawable.ic_ind_up);
			mSensitivityBarLayout.setVisibility(View.VISIBLE);
			

			// Set scrollview to bottom on ui thread.
			mScrollView.post(new Runnable() { 
				@Override 
				public void run() { 
					 mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
				} 
			}); 
		}
		else {
			mIndicatorImageView.setImageResource(R.drawable.ic_ind_down);
			mSensitivityBarLayout.setVisibility(View.GONE);
		}
	}

	// Action
	private void saveMotionDetection() {
		showProgressDialog();

		// Toggle on: the full setting with area and sensitivity is sent; toggle off: only the
		// disable request is sent.
		if (mToggleButton.isChecked()) {
			final MDMotionDetection info = getNewDetectionSetting();

			(mCam.hasMotionPir() ?
					mCam.setMotionDetectionPir(info) :
					mCam.setMotionDetection(info))
				.done(new SaveDone())
				.fail(new DefaultFail(TAG + "saveMotionDetection", true));
		}
		else {
			(mCam.hasMotionPir() ? 
					mCam.setMotionDetectionPirEnabled(false) :
					mCam.setMotionDetectionEnabled(false))
				.done(new SaveDone())
				.fail(new DefaultFail(TAG + "saveMotionDetection", true));
		}
	}

	private MDMotionDetection getNewDetectionSetting() {
		final MDMotionDetection info = new MDMotionDetection();
		// Fixed to true because this is only called when the toggle is on.
		info.enabled = true;
		info.area = getDetectionArea();
		info.sensitivity = mSeekBar.getProgress();
		return info;
	}

	/**
	 * Reads the grid back by row and column; for example, if only the second cell of the first row
	 * is selected, only area[0][1] is true. For PIR cameras there is no grid, and the array keeps
	 * its default all-false values.
	 */
	private boolean[][] getDetectionArea() {
		final boolean[][] area = new boolean[DETECTION_AREA_COLUMN][DETECTION_AREA_ROW];

		if (!mCam.hasMotionPir()) {
			for(int i=0; i<mDetectionTableLayout.getChildCount(); ++i) {
				final TableRow tableRow = (TableRow)mDetectionTableLayout.getChildAt(i);

				for(int j=0; j<tableRow.getChildCount(); ++j) {
					final View view = tableRow.getChildAt(j);
					area[i][j] = view.isSelected();
				}
			}	
		}

		return area;
	}

/*************************************** Listener classes ***************************************************/

	private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Fires on user taps and also on setChecked from the loaded value, keeping the detail
			// panels in step with the toggle.
			setDetailVisibility(isChecked);
		}
	};

	// Clean area button listener
	private View.OnClickListener onCleanAreaListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clears every cell's selection; the cleared area reaches the camera only when it is
			// saved.
			for(int i=0; i<mDetectionTableLayout.getChildCount(); ++i) {
				TableRow tableRow = (TableRow)mDetectionTableLayout.getChildAt(i);

				for(int j=0; j<tableRow.getChildCount(); ++j) {
					View view = tableRow.getChildAt(j);
					view.setSelected(false);
				}
			}
		}
	};

	// Cell's listener
	private View.OnClickListener onCellClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			v.setSelected(!v.isSelected());
		}
	};

	// Expand listener
	private View.OnClickListener onExpandListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The title view's selected state holds the expanded flag, so each tap flips it.
			final boolean isExpanded = !v.isSelected();
			v.setSelected(isExpanded);
			setSensitivityExpand(isExpanded);
		}
	};

	// Save done
	private class SaveDone extends Promise.DoneOnMainThread<Void> {
		@Override
		public void onDone(Void result) {
			dismissProgressDialog();
			finish();
		}
	}
}
