/*
 * Shows a vertical sound meter with a draggable limit tag and a column of volume marks. The meter
 * child converts between volumes, levels and y positions, and this view places the marks and the
 * tag with those conversions. The limit and current volume are stored in the MeterView superclass,
 * and the bar and current-value text are recoloured whenever either changes. Dragging the tag is
 * clamped to the 70 to 90 range and feeds back through setLimitVolume.
 */
package com.obnonor.dch.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class CamSoundDetectView extends MeterView {
	// Constants
	private final static String TAG = CamSoundDetectView.class.getSimpleName();
	
	/**
	 * The limit defaults to 80 and can be dragged only between 70 and 90; VALUE_MAX is the top of
	 * the meter scale, which the meter's 24 steps of 5 reach.
	 */
	private static final int LIMIT_DEFAULT = 80;
	private static final int LIMIT_MAX = 90;
	private static final int LIMIT_MIN = 70;
	public static final int VALUE_MAX = 120;
	
	private CamSoundMeterView   layoutVolumeBar;
	private FrameLayout		layoutVolumeMark;
	private LimitTag		layoutLimitTag;
	
	public CamSoundDetectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public CamSoundDetectView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		LogUtil.d(TAG, TAG+" init()");
		View root = inflate(getContext(), R.layout.view_cam_sound_detection, this);
		super.init(root);
		
		layoutVolumeBar     = (CamSoundMeterView) root.findViewById(R.id.layout_sound_meter);
		layoutVolumeMark    = (FrameLayout) root.findViewById(R.id.layout_volume_mark);
		layoutLimitTag      = (LimitTag) root.findViewById(R.id.layout_limit_tag);
		
		initVolumeMark();
		
		setOnTouchListener(new LimitTagTouchHandler());
	}

	/**
	 * The mark column's position depends on measured heights, so it is set on every layout pass
	 * rather than in init.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		LogUtil.d(TAG, TAG+" onLayout()");
		initVolumeMarkLayout();
	}

	private void initVolumeMark() {
		// The meter reports 25 children, so levels 0 to 24 map to volumes 0 to 120 in steps of 5.
		// Marks appear at 0, 70, 75, 80, 85, 90 and 120, with dots only at 70 to 90 and numbers
		// only at 0, 70 and 120.
		for (int level=0; level<layoutVolumeBar.getChildCount(); level++) {
			int volume = layoutVolumeBar.getVolumeFromLevel(level);
			if (hasMark(volume)) {
				VolumeMark volumeMark = new VolumeMark(getContext());
				layoutVolumeMark.addView(volumeMark);
				volumeMark.showDot(withinLimit(volume));
				volumeMark.setText(hasTextMark(volume) ? String.valueOf(volume) : null);
				float y = layoutVolumeBar.getYFromLevel(level);
				volumeMark.setY(y);
			}
		}
	}
	
	private void initVolumeMarkLayout() {
		// Moves the column so its vertical middle sits at the y of volume 120.
		float yBase = layoutVolumeBar.getYFromVolume(VALUE_MAX);
		float yModify = layoutVolumeMark.getHeight() / 2;
		layoutVolumeMark.setY(yBase-yModify);
	}
	
	private boolean hasMark(int volume) {
		return withinLimit(volume) || hasTextMark (volume);
	}
	
	private boolean withinLimit(int volume) {
		boolean lowerthanMax = volume<=LIMIT_MAX;
		boolean higherthanMin = volume>=LIMIT_MIN;
		return lowerthanMax && higherthanMin;
	}
	
	private boolean hasTextMark(int volume) {
		ArrayList<Integer> volumeWithTextMark = new ArrayList<Integer>(Arrays.asList(0, LIMIT_MIN, VALUE_MAX));
		return volumeWithTextMark.contains(volume);
	}
	
	/***************************************************
	 * View Callback
	 * ****************************************************
	 */
	
	@Override
	protected int getLimitDefault() {
		return LIMIT_DEFAULT;
	}

	@Override
	protected boolean getLimitEnabledDefault() {
		return true;
	}

	public int getLimitVolume() {
		return super.getLimitValue();
	}

	/**
	 * The tag's setY treats the value as its centre, so the tag is centred on the volume's row.
	 */
	public void setLimitVolume(int limitVolume) {
		super.setLimitValue(limitVolume);
		layoutLimitTag.setValue(limitVolume);
		float y = layoutVolumeBar.getYFromVolume(limitVolume);
		layoutLimitTag.setY(y);
		checkColor();
	}
	
	@Override
	public void setLimitEnabled(boolean limitEnabled) {
		super.setLimitEnabled(limitEnabled);
		layoutLimitTag.setVisibility(limitEnabled?VISIBLE:GONE);
		checkColor();
	}
	
	public void setCurrentVolume(int volume) {
		// The new value reaches the superclass before isAlarming() is read, and the bar is redrawn
		// with that state; the later setColor call in checkColor redraws only if the state
		// differs.
		super.setCurrentValue(volume);
		txtCurrentValue.setText(String.valueOf(volume));
		layoutVolumeBar.setVolume(volume, isAlarming());
		checkColor();
	}

	private void checkColor() {
		checkCurrentValueColor();
		checkVolumeBarColor();
	}
	
	private void checkVolumeBarColor() {
		boolean isAlarming = isAlarming();
		layoutVolumeBar.setColor(isAlarming);
	}

	/**
	 * The LimitTag can be dragged by user
	 *
	 */
	class LimitTagTouchHandler implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only touches on this view itself are handled. Returning true for every other event,
			// including the down event, keeps the move events coming.
			if(v != CamSoundDetectView.this) return false;
			
			float x = event.getX();
			float y = event.getY();
			
			switch(event.getAction())
			{
			case MotionEvent.ACTION_MOVE:
				Rect rect = new Rect();
				layoutLimitTag.getHitRect(rect);
				
				// Moves count only while the finger is inside the tag's hit rectangle, so a drag
				// that leaves it stops moving the tag.
				if(rect.contains((int)x, (int)y))
				{
					float limitViewY = y;
					// Smaller y is higher on screen and louder: a y above the 90 row is pulled
					// down to it, and one below the 70 row is pushed up to it.
					if(higherThanLimitMax(limitViewY)) {
						limitViewY = getYFromVolume(LIMIT_MAX);
					}
					
					if(lowerThanLimitMin(limitViewY)) {
						limitViewY = getYFromVolume(LIMIT_MIN);
					}
					
					// The y becomes a volume by counting whole rows from the meter top, so the tag
					// snaps to steps of 5. For example, the centre of the 90 row gives 6 rows, and
					// 120 minus 6 times 5 is 90.
					int limitVolume = layoutVolumeBar.getVolumeFromY(limitViewY);
					setLimitVolume(limitVolume);
					
					checkCurrentValueColor();
					checkVolumeBarColor();
				}
				break;
				
			default:
				break;
			}
			
			return true;
		}
		
		/***************************************************
		 * Private Methods
		 * ****************************************************
		 */

		private float getYFromVolume(int value) {
			return layoutVolumeBar.getYFromVolume(value);
		}
		
		private boolean higherThanLimitMax(float limitTagY) {
			float limitMaxY = getYFromVolume(LIMIT_MAX);
			return limitTagY < limitMaxY;
		}
		
		private boolean lowerThanLimitMin(float limitTagY) {
			float limitMinY = getYFromVolume(LIMIT_MIN);
			return limitTagY > limitMinY;
		}
	}
	
	/*
	 * The LimitTag shows the limit volume value
	 */
	static class LimitTag extends RelativeLayout {
		private TextView		txtLimitValue;
		/**
		 * Half the tag's height, taken on each layout. It is 0 until the first layout pass, so
		 * earlier setY calls place the tag's top, not its centre, at y.
		 */
		private float tagHalfHeight;
		
		public LimitTag(Context context) {
			super(context);
			init();
		}
		
		public LimitTag(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}
		
		private void init() {
			LogUtil.d(TAG, this.getClass().getSimpleName()+" init()");
			View root = inflate(getContext(), R.layout.view_limit_tag_volume, this);
			txtLimitValue = (TextView) root.findViewById(R.id.text_limit_temperature);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			LogUtil.d(TAG, this.getClass().getSimpleName()+" onLayout()");
			initLayout();
		}
		
		private void initLayout() {
			tagHalfHeight = getHeight()/2;
			LogUtil.v(TAG, "tagHalfHeight: " + tagHalfHeight);
		}

		/**
		 * getY and setY work on the tag's vertical centre, so callers can pass a row's centre y
		 * directly.
		 */
		@Override
		public float getY()	{
			return super.getY() + tagHalfHeight;
		}

		@Override
		public void setY(float y) {
			super.setY(y-tagHalfHeight);
		}
		
		public void setValue(int value) {
			txtLimitValue.setText(String.valueOf(value));
		}
	}
	
	class VolumeMark extends LinearLayout {
		ImageView dotView;
		View markTextLayout;
		TextView markTextView;
		
		public VolumeMark(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}
		
		public VolumeMark(Context context) {
			super(context);
			init();
		}

		private void init() {
			LogUtil.d(TAG, this.getClass().getSimpleName()+" init()");
			View root = inflate(getContext(), R.layout.cell_cam_sound_detect_volume_mark, this);
			dotView = (ImageView) root.findViewById(R.id.dotView);
			markTextLayout = root.findViewById(R.id.layout_cam_soundmeter_volume_mark);
			markTextView = (TextView) root.findViewById(R.id.txt_cam_soundmeter_volume_mark);
		}
		
		/**
		 * INVISIBLE keeps the dot's space in the row.
		 */
		void showDot(boolean show) {
			dotView.setVisibility(show?VISIBLE:INVISIBLE);
		}

		/**
		 * Null hides the text area; a non-null text sets the label but leaves the area's
		 * visibility as it is.
		 */
		void setText(String text) {
			if (text == null) {
				markTextLayout.setVisibility(INVISIBLE);
			} else {
				markTextView.setText(text);
			}
		}

	}
}
