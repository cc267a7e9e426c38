/*
 * A vertical thermometer with a draggable limit tag, built on MeterView's current and limit values
 * and its alarm colouring. The first layout pass measures the calibration view to get pixels per
 * degree over a 0 to 90 scale. That scale converts between the tag's Y position and the limit in
 * both directions. Values are kept in Celsius; the Fahrenheit switch only changes how labels are
 * rendered, and switching replays both animations from zero.
 */
package com.obnonor.dch.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.lib.utils.LogUtil;

public class OverheatThermometerView extends MeterView {
	/**
	 * VALUE_MAX is the top of the drawn scale; dragging confines the limit to
	 * LIMIT_MIN..LIMIT_MAX, a subrange of it.
	 */
	private final int VALUE_MAX = 90;
	private final int LIMIT_MAX = 80;
	private final int LIMIT_MIN = 0;
	private final int LIMIT_DEFAULT = 80;
	private final int LIMIT_INTERVAL = 1;

	protected float valueUnitHeight = 0f;
	/**
	 * Offsets are tag Y positions in pixels measured downward, so limitMinOffsetY is the position
	 * for LIMIT_MAX (highest tag) and limitMaxOffsetY the position for LIMIT_MIN.
	 */
	private float limitMinOffsetY = 0f;
	private float limitMaxOffsetY = 0f;
	private float layoutLimitTagHalfHeight = 0f;

	private TextView txtLimitValue;
	private TextView txtLimitUnit;
	private RelativeLayout layoutLimitTag;
	private TemperatureValueLayout layoutTemperatureValue;
	private SegmentedGroup unitSwitch;

	private RadioButton radioCelsius;
	private RadioButton radioFahrenheit;

	private boolean mIsFahrenheit;
	private boolean mLimitAnimationPending = false;

	public OverheatThermometerView(Context context) {
		super(context);
		init();
	}

	public OverheatThermometerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mIsFahrenheit = false;
		View view = inflate(getContext(), R.layout.view_overheat_thermometer,
				this);
		super.init(view);
		viewCalibration = (View) view.findViewById(R.id.view_calibration);
		layoutTemperatureValue = (TemperatureValueLayout) view
				.findViewById(R.id.layout_overheat_thermometer);
		viewStartCalibration = (View) view
				.findViewById(R.id.view_start_calibration);
		layoutLimitTag = (RelativeLayout) view
				.findViewById(R.id.layout_limit_tag);
		txtLimitValue = (TextView) view.findViewById(R.id.text_limit_temperature);
		txtLimitValue.setText(String.valueOf(mLimitValue));
		txtLimitUnit = (TextView) view.findViewById(R.id.text_limit_unit);

		unitSwitch = (SegmentedGroup) view.findViewById(R.id.segmented);
		unitSwitch.setTintColor(Color.parseColor("#C7C7C7"));
		
		unitSwitch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Unit changes from the segmented control are ignored until setFahrenheitSelected
				// has set isInitUnit.
				if (isInitUnit) {
					switch (checkedId) {
					case R.id.radio_fahrenheit:
						switchTemperatureUnit(true);
						break;
					default:
						switchTemperatureUnit(false);
						break;
					}
				}
			}

		});

		radioCelsius = (RadioButton) findViewById(R.id.radio_celsius);
		radioFahrenheit = (RadioButton) findViewById(R.id.radio_fahrenheit);
		setOnTouchListener(new LimitTagTouchHandler());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Runs only on the first layout, once child heights are known. With a 450px calibration
		// view the unit is 5px per degree, so limit 80 sits at Y 50 and limit 0 at Y 450, where
		// the tag starts. The half tag height is truncated by integer division before widening to
		// float.
		if (isInit) {
			layoutLimitTagHalfHeight = layoutLimitTag.getHeight() / 2;
			float valueMaxHeight = (float) viewCalibration.getHeight();
			LogUtil.v("View", "valueMaxHeight: " + valueMaxHeight);
			valueUnitHeight = valueMaxHeight / VALUE_MAX;
			LogUtil.v("View", "valueUnitHeight: " + valueUnitHeight);
			limitMinOffsetY = valueUnitHeight * (VALUE_MAX - LIMIT_MAX);
			limitMaxOffsetY = valueUnitHeight * (VALUE_MAX - LIMIT_MIN);
			layoutLimitTag.setY(limitMaxOffsetY);
			float valueOffset = viewStartCalibration.getHeight();
			layoutTemperatureValue.setStartPointOffset(valueOffset);
			layoutTemperatureValue.setUnitHeight(valueUnitHeight);
			isInit = false;
			if (mLimitAnimationPending) {
				mLimitAnimationPending = false;
				startLimitTagAnimation();
			}
		}
	}

	class LimitTagTouchHandler implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = false;
			// Only ACTION_MOVE inside the tag's hit rectangle moves it. Returning true for every
			// event on this view keeps the rest of the gesture coming, since false on ACTION_DOWN
			// would stop delivery.
			if (v == OverheatThermometerView.this) {
				float x = event.getX();
				float y = event.getY();
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					Rect rect = new Rect();
					layoutLimitTag.getHitRect(rect);
					if (rect.contains((int) x, (int) y)) {
						// Centres the tag on the finger, then clamps it to the limit range. With
						// 5px per degree and a 40px tag, a finger at Y 122 gives 102, stored as
						// limit 70 in Celsius and shown as 158 when Fahrenheit is selected.
						float limitViewY = y - layoutLimitTagHalfHeight;
						if (limitViewY < limitMinOffsetY) {
							limitViewY = limitMinOffsetY;
						}
						if (limitViewY > limitMaxOffsetY) {
							limitViewY = limitMaxOffsetY;
						}
						layoutLimitTag.setY(limitViewY);
						mLimitValue = getTempLimitFromY(limitViewY);
						int tempValue = mLimitValue;
						if (mIsFahrenheit) {
							tempValue = convertToFahrenheit(mLimitValue);
						}
						txtLimitValue.setText(String.valueOf(tempValue));
						checkCurrentValueColor();
					}
					break;
				}
				result = true;
			}
			return result;
		}
	}

	/**
	 * Truncates rather than rounds: 37°C gives 98.6, returned as 98, while 25°C gives exactly 77.
	 */
	private int convertToFahrenheit(double celsius) {
		double fahrenheit = (celsius * 1.8) + 32;

		LogUtil.d("celsius", String.valueOf(celsius));
		LogUtil.d("fahrenheit", String.valueOf(fahrenheit));

		return (int) fahrenheit;
	}

	/**
	 * Switch the temperature unit. Celsius or Fahrenheit.
	 * 
	 * @param fahrenheitSelected
	 *            Set the temperature unit to Fahrenheit or not.
	 */
	private void switchTemperatureUnit(boolean fahrenheitSelected) {
		mIsFahrenheit = fahrenheitSelected;
		if (mIsFahrenheit) {
			txtCurrentUnit.setText(R.string.fahrenheit_degree);
			txtLimitUnit.setText(R.string.fahrenheit_degree);
		} else {
			txtCurrentUnit.setText(R.string.celsius_degree);
			txtLimitUnit.setText(R.string.celsius_degree);
		}
		// Both animations restart from zero, so the labels count up again in the new unit.
		startLimitTagAnimation();
		startCurrentValueAnimation();
	}

	/**
	 * Set the temperature limitation.
	 * 
	 * @param temperature
	 *            Temperature limit setting.
	 */
	public void setLimitTemperature(int temperature) {
		// The limit is held in Celsius, like dragged values; the animation listeners convert it
		// for display.
		super.setLimitValue(temperature);
		startLimitTagAnimation();
	}

	/**
	 * Get the temperature limitation.
	 * 
	 * @return temperature limit setting.
	 */
	public int getLimitTemperature() {
		return mLimitValue;
	}

	/**
	 * Check temperature unit.
	 * 
	 * @return true - Fahrenheit
	 */
	public boolean isFahrenheitSelected() {
		return mIsFahrenheit;
	}

	/**
	 * Set the temperature unit to Fahrenheit or not.
	 * 
	 * @param selected
	 *            true - Fahrenheit, false - Celsius.
	 */
	public void setFahrenheitSelected(boolean selected) {
		// isInitUnit is set last, so while this first call changes the radios the group listener
		// stays inactive and no animation runs; labels are set directly.
		mIsFahrenheit = selected;
		if (selected) {
			radioCelsius.setChecked(false);
			radioFahrenheit.setChecked(true);
		} else {
			radioCelsius.setChecked(true);
			radioFahrenheit.setChecked(false);
		}
		if (mIsFahrenheit) {
			txtCurrentUnit.setText(R.string.fahrenheit_degree);
			txtLimitUnit.setText(R.string.fahrenheit_degree);
		} else {
			txtCurrentUnit.setText(R.string.celsius_degree);
			txtLimitUnit.setText(R.string.celsius_degree);
		}
		isInitUnit = true;
	}

	private void startLimitTagAnimation() {
		// Always animates from the bottom (limit 0), so each call replays the full rise. Before
		// first layout the offsets are not known yet, so the animation waits for onLayout.
		if (isInit) {
			mLimitAnimationPending = true;
			return;
		}
		// The target Y is the per-degree height times the distance from the top of the scale:
		// limit 80 at 5px per degree gives 50.
		final int index = VALUE_MAX - mLimitValue;
		final float newOffsetY = valueUnitHeight * index;
		ObjectAnimator translateYAnimation = ObjectAnimator.ofFloat(
				layoutLimitTag, "y", limitMaxOffsetY, newOffsetY);
		translateYAnimation.setDuration(ANIMATION_DURATION);
		translateYAnimation.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				// initialization
				layoutLimitTag.setY(limitMaxOffsetY);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Snaps to the exact target, then re-reads the label from the final Y through
				// getTempFromY and re-evaluates the alarm colour.
				layoutLimitTag.setY(newOffsetY);
				layoutLimitTag.clearAnimation();
				float y = layoutLimitTag.getY();
				int tempLimitValue = getTempFromY(y);
				if (mIsFahrenheit) {
					tempLimitValue = convertToFahrenheit(tempLimitValue);
				}
				txtLimitValue.setText(String.valueOf(tempLimitValue));
				checkCurrentValueColor();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		translateYAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Each frame converts the tag's current Y back to degrees, so the label counts up
				// with the tag: Y 250 at 5px per degree reads 40.
				float y = layoutLimitTag.getY();
				int tempLimitValue = getTempFromY(y);
				if (mIsFahrenheit) {
					tempLimitValue = convertToFahrenheit(tempLimitValue);
				}
				txtLimitValue.setText(String.valueOf(tempLimitValue));
				checkCurrentValueColor();
			}
		});
		translateYAnimation.start();
	}

	/**
	 * Set the current temperature
	 * 
	 * @param temperature
	 *            Current temperature.
	 */
	public void setCurrentTemperature(int temperature) {
		super.setCurrentValue(temperature);
		startCurrentValueAnimation();
	}

	private void startCurrentValueAnimation() {
		// ofInt drives the layout's value property through its setter, from 0 to the current
		// value, so each update or unit switch replays the full climb.
		ObjectAnimator translateYAnimation = ObjectAnimator.ofInt(
				layoutTemperatureValue, "value", 0, mCurrentValue);
		translateYAnimation.setDuration(ANIMATION_DURATION);
		translateYAnimation.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				int value = layoutTemperatureValue.getValue();
				int tempValue = value;
				if (mIsFahrenheit) {
					tempValue = convertToFahrenheit(value);
				}
				txtCurrentValue.setText(String.valueOf(tempValue));
				checkCurrentValueColor();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		translateYAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// The label reads the value back from the layout each frame and converts it; the
				// alarm colour is checked only when the animation ends.
				int value = layoutTemperatureValue.getValue();
				int tempValue = value;
				if (mIsFahrenheit) {
					tempValue = convertToFahrenheit(value);
				}
				txtCurrentValue.setText(String.valueOf(tempValue));
			}
		});
		translateYAnimation.start();
	}

	/**
	 * Inverts the offset formula, truncating the quotient before subtracting. Any Y from 100 to
	 * just under 105 at 5px per degree gives 90-20=70.
	 */
	private int getTempFromY(float valueY) {
		return (VALUE_MAX - (int) (valueY / valueUnitHeight));
	}

	/**
	 * Under integer division the remainder term contributes nothing, so the degree is truncated
	 * toward zero to a multiple of LIMIT_INTERVAL; with an interval of 1 it is unchanged.
	 */
	private int getTempLimitFromY(float valueY) {
		int tempLimit = getTempFromY(valueY);
		return (tempLimit / LIMIT_INTERVAL * LIMIT_INTERVAL)
				+ (tempLimit % LIMIT_INTERVAL / LIMIT_INTERVAL * LIMIT_INTERVAL);
	}

	@Override
	protected int getLimitDefault() {
		return LIMIT_DEFAULT;
	}

	@Override
	protected boolean getLimitEnabledDefault() {
		return true;
	}
}
