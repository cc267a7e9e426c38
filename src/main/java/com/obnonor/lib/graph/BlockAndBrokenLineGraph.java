/*
 * Draws a chart on a transparent view with optional bars per segment, a filled broken line with a
 * callout tag on its last point, dashed level lines labelled at the left, and date labels under
 * the first and last segments. Callers set it up through setters. Segment count, levels and any
 * explicit line limits must be set before setBrokenLineData or setBlockData, because those calls
 * trim their list to the segment count and only compute min and max while none is set. onDraw
 * works out the plot rectangle from the canvas size and the tag bitmap's height. The getBlock* and
 * getBrokenLine* helpers read that stored rectangle to map each value linearly between
 * mGraphBottom and mGraphTop.
 */
package com.obnonor.lib.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.drarano.mydlinkmyhome.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class BlockAndBrokenLineGraph extends View {
	
	/**
	 * Margins in pixels around the plot; the left margin leaves room for the level labels drawn
	 * centred at x=50.
	 */
	private static final double OUTTER_PADDING_LEFT_AND_RIGHT = 100d;
	private static final double OUTTER_PADDING_TOP_AND_BOTTOM = 100d;
	/**
	 * Gap in pixels between neighbouring bars; each bar is the segment width minus this.
	 */
	private static final double INNER_PADDING = 10d;

	private float mGraphTop;
	private float mGraphBottom;
	private float mGraphLeft;
	private float mGraphRight;
	private String mBlockTitle;
	private String mBrokenLineTitle;
	private String mFirstUnit;
	private String mLastUnit;
	/**
	 * -1 means unset, in which case setBlockData or setBrokenLineData takes the segment count from
	 * its list size.
	 */
	private int mNumberOfSegment = -1;
	private int mNumberOfLevels = -1;
	/**
	 * Segment index of the first broken-line value; data index is segment index minus this, and
	 * earlier segments get no line.
	 */
	private int mFirstDataPositon = 0;
	private ArrayList<String> mXUnits;
	private ArrayList<Double> mBlocks;
	private ArrayList<Double> mBrokenLines;
	private Paint blackPaint;
	private Paint whitePaint;
	private Paint grayPaint;
	private Paint grayTextPaint;
	private Paint bluePaint;
	private Paint blueStrokePaint;
	private Paint blueTransparentPaint;
	private Paint whiteTextPaint;
	private Context mContext;
	/**
	 * Line and bar axis limits; null until set explicitly or computed from data, and onDraw draws
	 * no level labels while either line limit is null.
	 */
	private Double mMinBrokenLineValue;
	private Double mMaxBrokenLineValue;
	private Double mMinBlockValue;
	private Double mMaxBlockValue;
	private static final DecimalFormat DF = new DecimalFormat("#.#");
	/**
	 * Used for the tag value with at most one fraction digit, in the default locale's number
	 * style.
	 */
	private static final NumberFormat NF = NumberFormat.getInstance();

	static {
		NF.setMaximumFractionDigits(1);
	}

	public BlockAndBrokenLineGraph(Context context) {
		super(context);
		mContext = context;
		initPaint();
	}

	public BlockAndBrokenLineGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initPaint();
	}

	public BlockAndBrokenLineGraph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initPaint();
	}
	

	private void initPaint() {
		int color = mContext.getResources().getColor(android.R.color.holo_blue_light);
		int grayColor = mContext.getResources().getColor(R.color.gray_light);
		Typeface.create("Helvetica", Typeface.BOLD);
		grayTextPaint = new Paint();
		grayTextPaint.setColor(grayColor);
		grayTextPaint.setTextAlign(Align.CENTER);

		whiteTextPaint = new Paint();
		whiteTextPaint.setColor(Color.WHITE);
		whiteTextPaint.setTextAlign(Align.CENTER);

		blackPaint = new Paint();
		blackPaint.setColor(Color.BLACK);
		blackPaint.setStrokeWidth(3);

		grayPaint = new Paint();
		grayPaint.setColor(Color.DKGRAY);
		grayPaint.setStyle(Style.STROKE);
		// Dashes of 3 px on and 15 px off, offset by 1 px, for level lines and the baseline.
		float[] intervals = new float[] {3f, 15f, 3f, 15f};
		grayPaint.setPathEffect(new DashPathEffect(intervals, 1));
		grayPaint.setStrokeWidth(3);

		bluePaint = new Paint();
		bluePaint.setColor(color);
		bluePaint.setStrokeWidth(5);

		blueStrokePaint = new Paint();
		blueStrokePaint.setColor(color);
		blueStrokePaint.setStyle(Style.STROKE);
		blueStrokePaint.setStrokeWidth(5);

		blueTransparentPaint = new Paint();
		blueTransparentPaint.setColor(color);
		// Alpha 75 of 255 lets bars drawn earlier show through the filled area under the line.
		blueTransparentPaint.setAlpha(75);
		blueTransparentPaint.setStrokeWidth(5);

		whitePaint = new Paint();
		whitePaint.setColor(Color.WHITE);
		whitePaint.setStrokeWidth(5);

	}
	
	/**
	 * Maps a densityDpi bucket to label (gray) and tag (white) text sizes in pixels; densities
	 * outside the listed buckets get the largest pair. Until this is called both text paints keep
	 * the Paint default size.
	 */
	public void setTextSize(int densityDpi) {
		switch (densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			grayTextPaint.setTextSize(22f);
			whiteTextPaint.setTextSize(15f);
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			grayTextPaint.setTextSize(22f);
			whiteTextPaint.setTextSize(15f);
			break;
		case DisplayMetrics.DENSITY_HIGH:
			grayTextPaint.setTextSize(30f);
			whiteTextPaint.setTextSize(20f);
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			grayTextPaint.setTextSize(30f);
			whiteTextPaint.setTextSize(20f);
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			grayTextPaint.setTextSize(45f);
			whiteTextPaint.setTextSize(30f);
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			grayTextPaint.setTextSize(45f);
			whiteTextPaint.setTextSize(30f);
			break;
		default:
			grayTextPaint.setTextSize(45f);
			whiteTextPaint.setTextSize(30f);
			break;
		}
	}

	public void setNumberOfSegment(int segment) {
		this.mNumberOfSegment = segment;
	}

	public void setNumberOfLevels(int levels) {
		this.mNumberOfLevels = levels;
	}

	public void setXUnitData(ArrayList<String> unit) {
		this.mXUnits = unit;
	}

	public void setFirstXUnit(String unit) {
		this.mFirstUnit = unit;
	}

	public void setLastXUnit(String unit) {
		this.mLastUnit = unit;
	}

	public void setFirstDataPosition(int position) {
		mFirstDataPositon = position;
	}

	/**
	 * Keeps the caller's list itself, so the trimming below also shortens it. Limits are computed
	 * only while still null, so values given earlier through setMinBrokenLineData and
	 * setMaxBrokenLineData win; an empty list leaves min at Double.MAX_VALUE and max at
	 * -Double.MAX_VALUE.
	 */
	public void setBrokenLineData(ArrayList<Double> brokenLines) {
		this.mBrokenLines = brokenLines;
		
		if (mBrokenLines != null) {
			if (mNumberOfSegment > 0) {
				// Removing at index mNumberOfSegment each pass drops the tail, e.g. 9 values with
				// 7 segments lose the last 2.
				while (mBrokenLines.size() > mNumberOfSegment) {
					mBrokenLines.remove(mNumberOfSegment);
				}
			} else {
				mNumberOfSegment = brokenLines.size();
			}
			if (mMinBrokenLineValue == null) {
				mMinBrokenLineValue = Double.MAX_VALUE;
				for (Double values : mBrokenLines) {
					mMinBrokenLineValue = Math.min(values, mMinBrokenLineValue);
				}
			}
			if (mMaxBrokenLineValue == null) {
				mMaxBrokenLineValue = -Double.MAX_VALUE;
				for (Double values : mBrokenLines) {
					mMaxBrokenLineValue = Math.max(values, mMaxBrokenLineValue);
				}
			}
		}
		invalidate();
	}

	public void setBrokenLineTitle(String title) {
		this.mBrokenLineTitle = title;
		invalidate();
	}

	public void setMinBrokenLineData(double minBrokenLine) {
		this.mMinBrokenLineValue = minBrokenLine;
		invalidate();
	}

	public void setMaxBrokenLineData(double maxBrokenLine) {
		this.mMaxBrokenLineValue = maxBrokenLine;
		invalidate();
	}

	/**
	 * Same trimming and null-only min/max rules as setBrokenLineData, applied to bar values and
	 * bar limits.
	 */
	public void setBlockData(ArrayList<Double> blocks) {
		this.mBlocks = blocks;
		if (mBlocks != null) {
			if (mNumberOfSegment > 0) {
				while (mBlocks.size() > mNumberOfSegment) {
					mBlocks.remove(mNumberOfSegment);
				}
			} else {
				mNumberOfSegment = blocks.size();
			}
			if (mMinBlockValue == null) {
				mMinBlockValue = Double.MAX_VALUE;
				for (Double values : mBlocks) {
					mMinBlockValue = Math.min(values, mMinBlockValue);
				}
			}
			if (mMaxBlockValue == null) {
				mMaxBlockValue = -Double.MAX_VALUE;
				for (Double values : mBlocks) {
					mMaxBlockValue = Math.max(values, mMaxBlockValue);
				}
			}
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.TRANSPARENT);

		float viewHight = canvas.getHeight();
		float viewWidth = canvas.getWidth();

		// The tag's height is reserved above the plot so a tag on a top-level point stays on the
		// canvas.
		Bitmap bitMaptag = BitmapFactory.decodeResource(getResources(), R.drawable.icon_ct_clamp_tag, null);

		float tagWidth = bitMaptag.getWidth();
		float tagHeight = bitMaptag.getHeight();

		mGraphLeft = (float) OUTTER_PADDING_LEFT_AND_RIGHT;
		// Top is 20 px plus the tag height; the 100 px under the bottom holds x labels drawn 50 px
		// below it.
		mGraphTop = (float) (OUTTER_PADDING_TOP_AND_BOTTOM / 5d + tagHeight);
		mGraphRight = viewWidth - (float) (OUTTER_PADDING_LEFT_AND_RIGHT);
		mGraphBottom = viewHight - (float) OUTTER_PADDING_TOP_AND_BOTTOM;

		// draw lines and text
		for (int i = 1; i <= mNumberOfLevels; i++) {
			// Example: top 80, bottom 1000 and 4 levels give 230 px per level and lines at 770,
			// 540, 310 and 80, so the last line sits on mGraphTop.
			double levelHeight = (mGraphBottom - mGraphTop) / mNumberOfLevels;
			float linePosition = (float) (mGraphBottom - (i * levelHeight));
			Path path = new Path();
			path.moveTo(mGraphLeft, linePosition);
			path.lineTo(mGraphRight, linePosition);
			path.close();
			canvas.drawPath(path, grayPaint);

			if (mMinBrokenLineValue != null && mMaxBrokenLineValue != null) {
				// Label for line i is min + i*(max-min)/levels, e.g. 0..8 over 4 levels gives 2,
				// 4, 6, 8; the baseline value is not labelled.
				double levelBrokenLine = (mMaxBrokenLineValue - mMinBrokenLineValue) / mNumberOfLevels;
				double value = mMinBrokenLineValue + (i * levelBrokenLine);
				canvas.drawText(DF.format(value), 50, linePosition, grayTextPaint);
			}
		}
		canvas.drawLine(mGraphLeft, mGraphBottom, mGraphRight, mGraphBottom, grayPaint);

		// draw text - brokenLineTitle
		if (mBrokenLineTitle != null) {
			// Title sits halfway between canvas top and plot top, above the level labels.
			canvas.drawText(mBrokenLineTitle, 50, mGraphTop / 2, grayTextPaint);
		}

		if (mNumberOfSegment > 0) {
			// draw blocks
			if (mBlocks != null) {
				if (mBlockTitle != null) {
					canvas.drawText(mBlockTitle, mGraphLeft + (float) INNER_PADDING, mGraphTop, grayTextPaint);
				}
				// Each bar runs from its mapped value down to the baseline.
				for (int i = 0; i < mNumberOfSegment && i < mBlocks.size(); i++) {

					float left = getBlockX1(i);
					float top = getBlockY(i);
					float right = getBlockX2(i);
					float bottom = mGraphBottom;
					canvas.drawRect(left, top, right, bottom, bluePaint);
				}

			}

			// draw broken line
			if (mBrokenLines != null) {
				for (int i = 0; i < mNumberOfSegment; i++) {

					// Point i-1 is the left end of segment i's strip; both helpers clamp index -1
					// to the first point.
					float prestartX = getBrokenLineX(i - 1);
					float prestartY = getBrokenLineY(i - 1);
					float startX = getBrokenLineX(i);
					float startY = getBrokenLineY(i);

					// At and before the first data segment the strip has zero width, so the line
					// starts at the first point instead of joining from the left.
					if (i <= mFirstDataPositon) {
						prestartX = startX;
					}

					// Start and end labels go under the first and last segment centres whether or
					// not data exists there.
					if (i == 0) {
						canvas.drawText(getDateString(mFirstUnit), startX, (float) (mGraphBottom + 50d),
								grayTextPaint);
					}
					if (i == mNumberOfSegment - 1) {
						canvas.drawText(getDateString(mLastUnit), startX, (float) (mGraphBottom + 50d),
								grayTextPaint);
					}
					// Only segments holding data get a strip, e.g. first position 2 with 3 values
					// fills segments 2, 3 and 4.
					if (i >= mFirstDataPositon && i < mBrokenLines.size() + mFirstDataPositon) {
						// Filled shape from the previous point to this one and down to the
						// baseline, with the line drawn over it.
						Path path = new Path();
						path.moveTo(prestartX, prestartY);
						path.lineTo(startX, startY);
						path.lineTo(startX, mGraphBottom);
						path.lineTo(prestartX, mGraphBottom);
						path.close();
						canvas.drawPath(path, blueTransparentPaint);
						canvas.drawLine(prestartX, prestartY, startX, startY, bluePaint);

						// Last data point gets a ringed marker and a tag showing its date and
						// value.
						if (i == mBrokenLines.size() + mFirstDataPositon - 1) {
							canvas.drawCircle(startX, startY, 20f, whitePaint);
							canvas.drawCircle(startX, startY, 10f, bluePaint);
							RectF oval = new RectF(startX - 20f, startY - 20f, startX + 20f, startY + 20f);
							canvas.drawArc(oval, 0, 360, false, blueStrokePaint);

							// draw tag
							float tagX = startX - (tagWidth / 2);
							// Tag is centred above the point with a 10 px gap.
							float tagY = startY - tagHeight - 10;
							canvas.drawBitmap(bitMaptag, tagX, tagY, null);
							
							String unit = getUnitString(i);
							
							double value = mBrokenLines.get(mBrokenLines.size() - 1);
							String actualValue =NF.format(value)+" "+ mBrokenLineTitle;
							// adjust the text to fit in tag
							Rect bounds = new Rect();
							Paint textPaint = new Paint(whiteTextPaint);
							textPaint.getTextBounds(actualValue, 0, actualValue.length(), bounds);
							float width = bounds.width();
							float textSize = textPaint.getTextSize();
							// Scales the size so the value text spans the tag width less 20 px:
							// tag 120, size 30, measured width 150 gives 100*30/150 = 20.
							float desiredWidth = (tagWidth - 20) * textSize / width;
							textPaint.setTextSize(desiredWidth);
							// adjust textsize done

							// draw unit and actual value
							textPaint.getTextBounds(unit, 0, unit.length(), bounds);
							// Date line goes one text height plus 5 px above the value line, both
							// centred on the point at the scaled size.
							canvas.drawText(unit, startX, startY - tagHeight / 2 - bounds.height()-5, textPaint);
							canvas.drawText(actualValue, startX, startY - tagHeight / 2, textPaint);
						}

					}
				}
			}
		}
	}

	/**
	 * Bar edges are the segment centre minus or plus half of (segment width - INNER_PADDING); with
	 * mGraphLeft 100 and 700 px over 7 segments, bar 0 spans 105 to 195.
	 */
	private float getBlockX1(int position) {
		double segmentWidth = (mGraphRight - mGraphLeft) / mNumberOfSegment;
		double blockWidth = (segmentWidth - INNER_PADDING) / 2;
		return (float) (mGraphLeft + (position + 0.5) * segmentWidth - blockWidth);
	}

	private float getBlockX2(int position) {
		double segmentWidth = (mGraphRight - mGraphLeft) / mNumberOfSegment;
		double blockWidth = (segmentWidth - INNER_PADDING) / 2;
		return (float) (mGraphLeft + (position + 0.5) * segmentWidth + blockWidth);
	}

	/**
	 * mMinBlockValue maps to mGraphBottom and mMaxBlockValue to mGraphTop; a zero range puts every
	 * bar top on the baseline. Position indexes mBlocks directly, with no first-data offset.
	 */
	private float getBlockY(int position) {

		double value = mBlocks.get(position);
		double blockRange = mMaxBlockValue - mMinBlockValue;
		double slope = blockRange == 0 ? 0 : (mGraphBottom - mGraphTop) / blockRange;
		double lastBrokenLineValueInY = mGraphBottom - (value - mMinBlockValue) * slope;
		return (float) lastBrokenLineValueInY;
	}

	/**
	 * Line x positions are inset by half the tag width on each side so tags over end segments stay
	 * inside; left 100, right 980 and tag 120 give 760 px, about 108.6 px per segment over 7, and
	 * segment 0 near x=214.
	 */
	private float getBrokenLineX(int position) {
		int index = position < 0 ? 0 : position;
		Bitmap bitMaptag = BitmapFactory.decodeResource(getResources(), R.drawable.icon_ct_clamp_tag, null);
		float tagWidth = bitMaptag.getWidth();
		float lineLeft = mGraphLeft + tagWidth / 2;
		float lineRight = mGraphRight - tagWidth / 2;
		double segmentWidth = (lineRight - lineLeft) / mNumberOfSegment;
		return (float) (lineLeft + (index + 0.5) * segmentWidth);
	}

	/**
	 * Turns a segment position into a data index by subtracting mFirstDataPositon and clamping at
	 * 0; past the data it returns 0, the canvas top.
	 */
	private float getBrokenLineY(int position) {
		float pointInY = 0;
		int index = position - mFirstDataPositon;
		if (index < 0) {
			index = 0;
		}

		if (index >= mBrokenLines.size()) {
			pointInY = 0;
		} else {
			double value = mBrokenLines.get(index);
			double lineRange = mMaxBrokenLineValue - mMinBrokenLineValue;
			// A zero range maps every value to the baseline.
			double slope = lineRange == 0 ? 0 : (mGraphBottom - mGraphTop) / lineRange;
			double lastBrokenLineValueInY = mGraphBottom - (value - mMinBrokenLineValue) * slope;
			pointInY = (float) lastBrokenLineValueInY;
		}

		return pointInY;
	}

	/**
	 * Date of the point's mXUnits entry, or its 1-based data index as text when the list is
	 * missing or too short.
	 */
	private String getUnitString(int position) {
		String unitString = "";
		int index = position - mFirstDataPositon;
		if (mXUnits != null && mXUnits.size() > index) {
			String unit = mXUnits.get(index);
			unitString = getDateString(unit);
		} else {
			unitString = (index + 1) + "";
		}
		return unitString;
	}
	
	/**
	 * Keeps characters 5 to 9 with dashes as slashes, giving MM/dd for a string starting
	 * yyyy-MM-dd; strings under 10 characters throw.
	 */
	private String getDateString(String time) {
		return time.replace("-", "/").substring(5, 10);
	}
}
