/*
 * A scroll view wrapping a single TextView that fills it. The TextView is configured from XML
 * attributes read in the constructor, and later through text, color and size setters that forward
 * to it. Its touch listener stops ancestors from intercepting gestures, so the text can scroll
 * inside another scrolling container. Click listeners are given to both the scroll view and the
 * TextView.
 */
package com.obnonor.dch.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;

public class ScrollableTextView extends ScrollView {

	private final TextView mTextView;

	@SuppressLint("ClickableViewAccessibility")
	public ScrollableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Scrollbars stay drawn instead of fading out after a scroll.
		setScrollbarFadingEnabled(false);

		// init mTextView
		mTextView = new TextView(context);
		float textSize, density;
		int maxLines, minLines;
		boolean singleLine;
		String text;
		ColorStateList textColor;

		TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
				R.styleable.ScrollableTextView);

		// get parameter from android namespace
		singleLine = styledAttributes.getBoolean(3, false);
		text = styledAttributes.getString(4);
		textSize = styledAttributes.getDimension(6, -1);
		maxLines = styledAttributes.getInteger(1, -1);
		minLines = styledAttributes.getInteger(2, -1);
		textColor = styledAttributes.getColorStateList(5);
		// get parameter from six namespace
		int textStyle_xml = styledAttributes.getInt(7, 0);
		int textGravity_xml = styledAttributes.getInt(0, -1);

		mTextView.setSingleLine(singleLine);
		mTextView.setText(text);
		// getDimension returns pixels, and dividing by density turns that back into a number
		// passed as sp. For example, 32 px at density 2 gives 16.
		if (textSize > 0) {
			density = context.getResources().getDisplayMetrics().density;
			mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize
					/ density);
		}
		if (maxLines > 0) {
			mTextView.setMaxLines(maxLines);
		}
		if (minLines > 0) {
			mTextView.setMinLines(minLines);
		}
		if (textColor != null) {
			mTextView.setTextColor(textColor);
		}
		// Set TextView Style: normal/bold/italic/bold-italic
		switch (textStyle_xml) {
		case 0:
			mTextView.setTypeface(null, Typeface.NORMAL);
			break;
		case 1:
			mTextView.setTypeface(null, Typeface.BOLD);
			break;
		case 2:
			mTextView.setTypeface(null, Typeface.ITALIC);
			break;
		case 3:
			mTextView.setTypeface(null, Typeface.BOLD_ITALIC);
			break;
		default:
			mTextView.setTypeface(null, Typeface.NORMAL);
			break;

		}

		// Set TextView Gravity: center/center horizontal/center vertical
		switch (textGravity_xml) {
		case 0:
			mTextView.setGravity(Gravity.CENTER);
			break;
		case 1:
			mTextView.setGravity(Gravity.CENTER_HORIZONTAL);
			break;
		case 2:
			mTextView.setGravity(Gravity.CENTER_VERTICAL);
			break;
		default:
			break;
		}

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(mTextView, layoutParams);
		// Recycled only after every attribute has been read. The TypedArray must not be used after
		// this.
		styledAttributes.recycle();

		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Asks the parent chain not to intercept this gesture. Returning false still lets
				// the ScrollView itself handle and scroll.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
	}

	public void setText(CharSequence text) {
		mTextView.setText(text);
	}

	public void setTextColor(ColorStateList color) {
		mTextView.setTextColor(color);
	}

	/**
	 * The size is taken in sp, but getTextSize reports the TextView's size in pixels, so the two
	 * values do not round-trip.
	 */
	public void setTextSize(float size) {
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	public float getTextSize() {
		return mTextView.getTextSize();
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// Also set on the TextView because it fills the scroll view, so clicks that land on the
		// text still reach l.
		mTextView.setOnClickListener(l);
		super.setOnClickListener(l);
	}

}
