/*
 * Draws a thermometer fill as a solid rectangle rising from the bottom of the view. Its height
 * comes from the value, a per-degree unit height and a starting offset.
 */
package com.obnonor.dch.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.drarano.mydlinkmyhome.R;

public class TemperatureValueLayout extends FrameLayout {

	public static final int MAX_VALUE = 120;
	public static final int MIN_VALUE = 0;

	private int value;
	private int fillColor;
	private float fillHeight;

	private float mStartPointOffset;
	private float mUnitHeight;

	private Paint fillPaint = new Paint();

	public TemperatureValueLayout(Context context) {
		super(context);
		init(context);
	}

	public TemperatureValueLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {

		final Resources resources = context.getResources();

		fillColor = resources.getColor(R.color.thermometer_color);
		fillPaint.setColor(fillColor);

		value = 0;
		mStartPointOffset = 0;
		mUnitHeight = 0;
		fillHeight = 0;

		adjustValue();
	}

	public void setStartPointOffset(float offset) {
		mStartPointOffset = offset;
		// Only recomputes the height and does not invalidate, so the change appears at the next
		// redraw, for example after setValue.
		adjustValue();
	}

	public void setUnitHeight(float unitHeight) {
		mUnitHeight = unitHeight;
		adjustValue();
	}

	public void setValue(int temperature) {
		value = temperature;
		adjustValue();
		invalidate();
	}

	public int getValue() {
		return value;
	}

	private void adjustValue() {
		// The height is unitHeight * value + offset. With unit 2, offset 10 and value 25, the bar
		// is 60 px tall.
		fillHeight = mUnitHeight * value + mStartPointOffset;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		// The top edge is measured up from the bottom, so the fill grows upward.
		canvas.drawRect(0, getHeight() - fillHeight, getWidth(), getHeight(), fillPaint);
		canvas.restore();
	}
}
