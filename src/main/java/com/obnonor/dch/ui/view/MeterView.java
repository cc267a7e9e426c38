package com.obnonor.dch.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;

/**
 * Base for meter widgets. A subclass inflates a layout holding text_current_temperature and
 * text_current_unit, then calls init(view) before any value text or color is set.
 */
public abstract class MeterView extends RelativeLayout {
	// class variables
	protected static final int ANIMATION_DURATION = 1000;

	// user settings variables
	protected boolean mLimitEnabled;
	protected int mCurrentValue;
	protected int mLimitValue;

	// views
	protected TextView txtCurrentValue;
	protected TextView txtCurrentUnit;
	protected View viewStartCalibration;
	protected View viewCalibration;
	// control variables
	protected boolean isInit = true;
	protected boolean isInitUnit = false;

	public MeterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public MeterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MeterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MeterView(Context context) {
		super(context);
	}

	/**
	 * Overwrites any earlier value or limit with 0 and the subclass defaults.
	 */
	protected void init(View view) {
		mCurrentValue = 0;
		mLimitValue = getLimitDefault();
		mLimitEnabled = getLimitEnabledDefault();
		txtCurrentValue = (TextView) view
				.findViewById(R.id.text_current_temperature);
		txtCurrentUnit = (TextView) view.findViewById(R.id.text_current_unit);
	}

	protected abstract int getLimitDefault();

	protected abstract boolean getLimitEnabledDefault();

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Get the limit temperature setting.
	 * 
	 * @return limit temperature
	 */
	protected int getLimitValue() {
		return mLimitValue;
	}

	/**
	 * Set the limit temperature.
	 * 
	 * @param limit
	 *            Temperature limit setting.
	 */
	protected void setLimitValue(final int limit) {
		mLimitValue = limit;
	}

	/**
	 * Set the limitation enabled or not.
	 * 
	 * @param enable
	 *            true - enable, false - disable.
	 */
	protected void setLimitEnabled(boolean enable) {
		mLimitEnabled = enable;
	}

	/**
	 * Limitation enabled or not.
	 * 
	 * @return true - enable, false - disable.
	 */
	protected boolean getLimitEnabled() {
		return mLimitEnabled;
	}

	/**
	 * Get the current temperature.
	 * 
	 * @return current temperature
	 */
	protected int getCurrentValue() {
		return mCurrentValue;
	}

	/**
	 * Set the current temperature.
	 * 
	 * @param value
	 *            Current temperature.
	 */
	protected void setCurrentValue(int value) {
		mCurrentValue = value;
	}

	/**
	 * Check if the current temperature exceeds the limit temperature.
	 * 
	 * @return true - alarming; false - normal/safe.
	 */
	protected boolean isAlarming() {
		// Reaching the limit exactly already alarms, e.g. 80 with limit 80. A disabled limit never
		// alarms.
		return (mCurrentValue >= mLimitValue && mLimitEnabled);
	}

	/**
	 * Check the current temperature color. If the current temperature exceeds
	 * the limit temperature, change the color to the overheat color.
	 */
	protected void checkCurrentValueColor() {
		// Needs init(view) to have run first, or txtCurrentValue is null.
		Resources rs = getResources();
		if (isAlarming()) {
			txtCurrentValue.setTextColor(rs
					.getColor(R.color.overheat_thermometer_current_value_overheat_color));
		} else {
			txtCurrentValue.setTextColor(rs
					.getColor(R.color.overheat_thermometer_current_value_normal_color));
		}
	}

}
