/*
 * Draws a vertical bar of 24 cells above a base line and converts between volumes, levels, child
 * positions and y coordinates for it. Level 1 is the bottom cell and level 24 the top, so the cell
 * at child position k holds level 24 minus k. Each level spans 5 volume units, giving a 0 to 120
 * scale. setVolume repaints every cell from the value and alarm flag, and setColor reuses the
 * stored value to repaint when only the flag changes.
 */
package com.obnonor.dch.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.lib.utils.LogUtil;

import org.belderio.utils.ImageUtils;

public class CamSoundMeterView extends LinearLayout {
	private final static String TAG = CamSoundMeterView.class.getSimpleName();
	
	private int unitCellHeight, unitMargin, unitHeight;
	
	private boolean mIsAlarming;
	private int mLevel;
	private int mValue;
	
	public static final int VALUE_INTERVAL = 5;

	public CamSoundMeterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CamSoundMeterView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		LogUtil.d(TAG, TAG+ " init()");
		unitCellHeight = ImageUtils.dp2px(getContext(), 8);
		unitMargin = ImageUtils.dp2px(getContext(), 6);
		unitHeight = unitCellHeight + unitMargin;
		addUnitView();
		addBaseLine();
	}

	private void addUnitView() {
		for (int index = 0; index < getLevelCount(); index++) {
			ImageView unitCell = getView(R.drawable.cam_sound_meter_unit_bg);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unitCellHeight);
			params.setMargins(0, 0, 0, unitMargin);
			unitCell.setLayoutParams(params);
			addView(unitCell);
		}
	}

	private void addBaseLine() {
		ImageView baseLine = getView(R.drawable.cam_sound_meter_base_line);
		addView(baseLine);
	}

	private ImageView getView(int resId) {
		ImageView view = new ImageView(getContext());
		Drawable drawable = getResources().getDrawable(resId);
		view.setImageDrawable(drawable);
		return view;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		LogUtil.d(TAG, TAG+" onLayout()");
	}
	
	/**
	 * Always 25, the cells plus the base line, so loops over it cover levels 0 to 24.
	 */
	@Override
	public int getChildCount() {
		// The unitCellCount add Base line count.
		return getLevelCount() + 1;
	}
	
	private int getLevelCount() {
		return 24;
	}

	private int getLevelFromVolume(int value) {
		// Rounds up, so any partial step lights the next cell: 73 gives 14.6, which becomes level
		// 15, while 0 gives level 0 and lights nothing.
		double level = value/(double)VALUE_INTERVAL;
		return (int) Math.ceil(level);
	}
	
	public int getVolumeFromLevel(int level) {
		return level * VALUE_INTERVAL;
	}
	
	public int getVolumeFromY(float y)	{
		// Counts whole rows down from the bar's top: a y one and a half rows below the top gives
		// row 1 and volume 115.
		int levelFromTop = (int) ((y - getTop()) / unitHeight);
		return CamSoundDetectView.VALUE_MAX - levelFromTop * VALUE_INTERVAL;
	}
	
	public int getVolumeFromChildId(int childIndex) {
		return getLevelFromChildId(childIndex) * VALUE_INTERVAL;
	}

	private int getChildIdfromLevel(int level)	{
		return getLevelCount() - level;
	}
	
	private int getLevelFromChildId(int childIndex) {
		return getLevelCount() - childIndex;
	}
	
	public float getYFromVolume(int value) {
		// Child 0 is level 24, which is volume 120, and the result is the centre of that volume's
		// cell; for example, 80 is 8 rows down plus half a cell. Volumes off a multiple of 5 round
		// to the louder row by integer division, so 73 lands on the row for 75.
		int levelFromTop = (getVolumeFromChildId(0) - value)/VALUE_INTERVAL;
		return getTop() + unitCellHeight/2 + unitHeight * levelFromTop;
	}
	
	/**
	 * Unlike getYFromVolume, this y is measured from the bar's own top and points at the cell's
	 * top edge.
	 */
	private float getYFromChildId(int childIndex) {
		return getUnitHeight() * childIndex;
	}

	public float getYFromLevel(int level)	{
		int childIndex = getChildIdfromLevel(level);
		return getYFromChildId(childIndex);
	}
	
	public void setVolume(int value, boolean isAlarming) {
		mValue = value;
		mLevel = getLevelFromVolume(mValue);
		mIsAlarming = isAlarming;
		// Only levels 1 to 24 are painted, never the base line at child 24. With level 15, cells 1
		// to 13 are full, 14 and 15 take the two gradient images, and 16 upward show the empty
		// background.
		for (int i=1; i<=getLevelCount(); i++) {
			int childIndex = getChildIdfromLevel(i);
			ImageView view = (ImageView) getChildAt(childIndex);
			
			int imgResId = R.drawable.cam_sound_meter_unit_bg;
			if (isAlarming) {
				if (i<=mLevel-2) imgResId=R.drawable.cam_sound_meter_unit_alarm_full;
				else if (i==mLevel-1) imgResId=R.drawable.cam_sound_meter_unit_alarm_gradient_1;
				else if (i==mLevel) imgResId=R.drawable.cam_sound_meter_unit_alarm_gradient_2;
			} else {
				if (i<=mLevel-2) imgResId=R.drawable.cam_sound_meter_unit_general_full;
				else if (i==mLevel-1) imgResId=R.drawable.cam_sound_meter_unit_general_gradient_1;
				else if (i==mLevel) imgResId=R.drawable.cam_sound_meter_unit_general_gradient_2;
			}

			Drawable unitCellDrawable = getResources().getDrawable(imgResId);
			view.setImageDrawable(unitCellDrawable);
		}
	}
	
	public void setColor(boolean isAlarming) {
		if (isAlarming != mIsAlarming) {
			setVolume(mValue, isAlarming);
		}
	}
	
	public int getUnitHeight(){
		return unitHeight;
	}
}
