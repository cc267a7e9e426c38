/*
 * Draws a circular gauge: a shaded outer disc, a bound ring, and a progress arc that runs
 * clockwise from the top, covering 3.6 degrees per percent. Inside the ring, a title shows either
 * a percentage with an "of the budget" caption, or the consumption above a line with the budget
 * and a kWh label below. onMeasure fixes the radius and the centre offset that onDraw translates
 * to. Each color setter rebuilds its Paint. update takes its values from PowerManagement, picks a
 * warning or normal color, and animates progress up from 0.
 */
package com.obnonor.dch.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.power.PowerManagement;

public class CircularProgressBar extends View {

    private static final String TAG = CircularProgressBar.class.getSimpleName();
    
    /**
     * Gap between the bound ring and the progress ring, in dp.
     */
    private static final int DEFAULT_PADDING = 5;
    private static final int PROGRESS_MAX = 100;
    private static final int PROGRESS_MIN = 0;
    
    private static final float DEFAULT_BOUND_STORKE_WIDTH = 5f;
    private static final float DEFAULT_CIRCLE_STORKE_WIDTH = 15f;
    private static final int DEFAULT_LINE_STORKE_WIDTH = 1;
    private static final int DEFAULT_START_ANGLE = 270;
    private static final int DEFAULT_SWEEP_ANGLE = 360;
    /**
     * Degrees of arc per progress unit: 360 / 100 = 3.6, so progress 25 sweeps 90 degrees.
     */
    private static final float DEFAULT_THETA = 360.f / (float) PROGRESS_MAX;
    private static final int DEFAULT_OUTLINE_SHADE_WIDTH = 15;
    private static final int DEFAULT_ANIMATION_TIME_IN_MS = 1000;
    
    private static final String INSTANCE_STATE_SAVEDSTATE = "saved_state";
    private static final String INSTANCE_STATE_PROGRESS = "progress";
    
    
    /**
     * Always kept within PROGRESS_MIN..PROGRESS_MAX by setProgress; sets the arc length, not the
     * title number.
     */
    private int mProgress = 0;
    
    private Paint mProgressColorPaint;
    private Paint mProgressBackgroundColorPaint;
    private Paint mTextBackgroundColorPaint;
    private Paint mBoundColorPaint;

    private int mTextColor;
    private Paint mLinePaint;
    private Paint mBudgetPaint;
    private Paint mTextColorPaint;
    private Paint mOutlineCirclePaint;

    private int mProgressColor;
    private int mProgressBackgroundColor;
    private int mTextBackgroundColor;
    private int mBoundColor;
    
    private float mCircleStrokeWidth;
    
    /**
     * Read once from the android:gravity attribute, defaulting to CENTER; it decides where the
     * circle sits when the view is not square.
     */
    private final int mGravity;

    /**
     * Outer radius in pixels, set in onMeasure; every ring and text size in onDraw is derived from
     * it.
     */
    private float mRadius;
    
    private int mHorizontalInset = 0;
    private int mVerticalInset = 0;

    /**
     * Canvas translation that moves the origin to the circle centre, so onDraw can draw everything
     * around (0, 0).
     */
    private float mTranslationOffsetX;
    private float mTranslationOffsetY;
    
    /**
     * Padding in dp taken off the radius in onMeasure; it is 0 here, so the radius equals half the
     * square side.
     */
    private int mCirclePadding = 0;
    private final RectF mCircleBounds = new RectF();
    
    /**
     * Stays true until the constructor ends, so the setProgress call made while reading attributes
     * does not invalidate.
     */
    private boolean mIsInitializing = true;
    
    /**
     * Title values are set through setProgressTitle. The percentage may go past 100, unlike
     * mProgress.
     */
    private int mProgressTitlePercentage = 0;
    private int mProgressTitleCurrentKwh = 0;
    private int mProgressTitleBudget = 0;
    private PROGRESS_BAR_TITLE_TYPE mProgressBarTitleType = PROGRESS_BAR_TITLE_TYPE.text;
    
    public enum PROGRESS_BAR_TITLE_TYPE
    {
    	text,
    	percentage
    }

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.CircularProgressBarStyle);
    }

    public CircularProgressBar(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.CircularProgressBar, defStyle, 0);

        int lightgreen = getResources().getColor(R.color.meter_green);
        int circleInsideBackgroundColor = getResources().getColor(R.color.meter_cicle_inside_background);
        int darkgray = getResources().getColor(R.color.meter_grey);
        
        float circleWidth = DEFAULT_CIRCLE_STORKE_WIDTH; 
        float lineWidth = DEFAULT_LINE_STORKE_WIDTH;
        
        // The stroke width is set first because the color setters below build their paints from
        // mCircleStrokeWidth.
        setCircleStrokeWidth(attributes.getFloat(
                R.styleable.CircularProgressBar_circle_stroke_width, circleWidth));
        setBoundColor(attributes.getColor(
                R.styleable.CircularProgressBar_bound_color, Color.WHITE));
        setProgressBackgroundColor(attributes
                .getColor(R.styleable.CircularProgressBar_progress_background_color, darkgray));
        setProgressColor(attributes.getColor(
                R.styleable.CircularProgressBar_progress_color, lightgreen));
        setTextBackgroundColor(attributes.getColor(
                R.styleable.CircularProgressBar_text_background_color, circleInsideBackgroundColor));
        setTextColor(attributes.getColor(R.styleable.CircularProgressBar_text_color, darkgray));

        setProgress(attributes.getInt(R.styleable.CircularProgressBar_progress, 0));

        mGravity = attributes.getInt(R.styleable.CircularProgressBar_android_gravity, Gravity.CENTER);

        attributes.recycle();

        updateBoundColor();
        updateProgressBackgroundColor();
        updateProgressColor();
        updateTextBackgroundColor();
        updateTextColor();
        
        // mLinePaint and mBudgetPaint read mTextColor only here, after setTextColor has run, so a
        // later setTextColor call does not change them.
        mLinePaint = getPaint(getTextColor(), lineWidth);
        setBudgetPaint();
        setOutlineCirclePaint();

        mIsInitializing = false;
    }

    public void update(PowerManagement powerManagement) {
    	update(powerManagement, DEFAULT_ANIMATION_TIME_IN_MS);
    }
    
    public void update(PowerManagement powerManagement, int duration) 
    {
    	// Sets the title type to the value it already has, so the current title mode is kept.
    	setProgressBarTitleType(mProgressBarTitleType);
    	
    	// Red when PowerManagement reports a warning, green otherwise.
    	int progressBarColor = getProgressColor(powerManagement);
    	int currentPercentage = powerManagement.getCurrentPercentage();
    	
    	setProgressColor(progressBarColor);
    	setProgressTitle(currentPercentage, powerManagement.getConsumption(), powerManagement.getBudget());
    	// Resetting to 0 makes the animation below always grow from an empty arc up to the new
    	// percentage.
    	setProgress(0);
    	animate(currentPercentage, duration, null);
    }
    
    public int getProgress() {
        return mProgress;
    }

    /**
     * Clamps to 0..100 and ignores a value equal to the current one. Example: 130 stores 100 and
     * -5 stores 0. This is also the setter that the "progress" ObjectAnimator calls on each frame.
     */
    public void setProgress(int progress) {
        if (progress != mProgress) {
            if (progress > PROGRESS_MAX) {
                mProgress = PROGRESS_MAX;
            } else if(progress < PROGRESS_MIN){
                mProgress = PROGRESS_MIN;
            } else {
                mProgress = progress;
            }

            if (!mIsInitializing) {
                invalidate();
            }
        }
    }

    public void setCircleStrokeWidth(float circleStrokeWidth) {
        // Converts dp to pixels: 15 at density 2.0 becomes 30 px.
        mCircleStrokeWidth = circleStrokeWidth * getResources().getDisplayMetrics().density;
    }

    public void setProgressBackgroundColor(int color) {
        mProgressBackgroundColor = color;
        updateProgressBackgroundColor();
    }

    public void setProgressColor(int color) {
        mProgressColor = color;
        updateProgressColor();
    }
    
    private int getProgressColor(PowerManagement powerManagement) {
		return (powerManagement.isWarning()) ? this.getResources().getColor(R.color.meter_red) : this.getResources().getColor(R.color.meter_green);
	}

    public void setTextBackgroundColor(int color) {
        mTextBackgroundColor = color;
        updateTextBackgroundColor();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        updateTextColor();
    }
    
    /**
     * These values only change the title text; the arc follows setProgress.
     */
    public void setProgressTitle(int percentage, int currentKwh, int budget) 
    {
    	this.mProgressTitlePercentage = percentage;
    	this.mProgressTitleCurrentKwh = currentKwh;
    	this.mProgressTitleBudget = budget;
    	
    	invalidate();
	}

    public void setBoundColor(int boundColor) {
        mBoundColor = boundColor;
        updateBoundColor();
    }

    @SuppressLint("NewApi")
	public void animate(final int progress, final int duration,
            final Animator.AnimatorListener listener) 
    {
        // The property name "progress" makes the animator drive setProgress/getProgress. With a
        // single target value, the start value is read from getProgress.
        final ObjectAnimator mProgressBarAnimator = ObjectAnimator.ofInt(
                CircularProgressBar.this, "progress", progress);
        
        mProgressBarAnimator.setDuration(duration);

        mProgressBarAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // On end, the target value is applied again so the arc rests on the exact
                // requested value.
                setProgress(progress);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });

        if (listener != null) {
            mProgressBarAnimator.addListener(listener);
        }
        
        mProgressBarAnimator.reverse();

        mProgressBarAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Each frame pushes the animated integer through setProgress, which clamps
                        // it and invalidates.
                        setProgress((Integer) animation.getAnimatedValue());
                    }

                });

        mProgressBarAnimator.start();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Wraps the parent state together with the progress so both survive a configuration
        // change.
        final Bundle bundle = new Bundle();
        bundle.putParcelable(INSTANCE_STATE_SAVEDSTATE, super.onSaveInstanceState());
        bundle.putInt(INSTANCE_STATE_PROGRESS, mProgress);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            // The progress is restored first, then the parent's own state is handed back to View.
            setProgress(bundle.getInt(INSTANCE_STATE_PROGRESS));
            super.onRestoreInstanceState(bundle
                    .getParcelable(INSTANCE_STATE_SAVEDSTATE));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @SuppressLint("DrawAllocation")
	@Override
    protected void onDraw(final Canvas canvas) 
    {
        // Adds anti-aliasing and bitmap filtering to every draw call on this canvas.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    	
        canvas.translate(mTranslationOffsetX, mTranslationOffsetY);
        
        // A radial gradient from black at the centre to transparent at mRadius turns the filled
        // outer disc into a soft shadow around the rings.
        mOutlineCirclePaint.setShader(new RadialGradient(0, 0, mRadius, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.MIRROR));
        canvas.drawCircle(0, 0, mRadius, mOutlineCirclePaint);
        
        // The rings are nested inward from mRadius. At density 2 with mRadius 150, boundRadius =
        // 150 - 15*2 = 120 and progressBarRadius = 120 - 5*2 = 110.
        float boundRadius = mRadius - (DEFAULT_BOUND_STORKE_WIDTH * 3 * getResources().getDisplayMetrics().density); 
        canvas.drawCircle(0, 0, boundRadius, mBoundColorPaint);

        float progressBarRadius = boundRadius - (DEFAULT_PADDING * getResources().getDisplayMetrics().density); 
        canvas.drawCircle(0, 0, progressBarRadius, mTextBackgroundColorPaint);
        // The fill paint colors the inside, and the stroke paint then draws the grey track that
        // the progress arc covers.
        canvas.drawCircle(0, 0, progressBarRadius, mProgressBackgroundColorPaint);
        
        mCircleBounds.set(-progressBarRadius, 
        		-progressBarRadius,
        		progressBarRadius, 
        		progressBarRadius);
        
        canvas.save();

        final float currentProgressInAngle = getCurrentProgress();
        
        // In Android angles, 270 is twelve o'clock and positive sweeps go clockwise, so progress
        // 50 draws a 180 degree arc down the right side.
        canvas.drawArc(mCircleBounds, DEFAULT_START_ANGLE,
        		currentProgressInAngle, 
        		false,
                mProgressColorPaint);

        float startXPxs;
        
        if(mProgressBarTitleType == PROGRESS_BAR_TITLE_TYPE.percentage) 
        {
	        // Values over 100 are shown as ">100"; the arc is already clamped at a full circle.
	        String text = (mProgressTitlePercentage > PROGRESS_MAX) ? ">100" :  String.valueOf(mProgressTitlePercentage);
	
	        Rect bounds = new Rect();
	        mTextColorPaint.setTextSize(mRadius / 2);
	        mTextColorPaint.getTextBounds(text, 0, text.length(), bounds);
	        
	        
	        String percentageSymbol = "%";
	        Rect bounds2 = new Rect();
	        
	        Paint paint2 = new Paint(mTextColorPaint);
	        paint2.setTextSize(mRadius / 5);
	        paint2.getTextBounds(percentageSymbol, 0, percentageSymbol.length(), bounds2);
	        
	        float bottomTextSymbolPaddingPxs = 8 * getResources().getDisplayMetrics().density;
	        
	        // Centres the number and the smaller "%" as a pair by shifting left by half their
	        // combined right edges; the "%" starts where the number's bounds end.
	        startXPxs = 0 - (bounds.right + bounds2.right) / 2;
	        canvas.drawText(text, startXPxs, bounds.height()/2 - bottomTextSymbolPaddingPxs, mTextColorPaint);
	        canvas.drawText(percentageSymbol, startXPxs + bounds.right, bounds.height()/2 - bottomTextSymbolPaddingPxs, paint2);
	        
	        String budget = this.getResources().getString(R.string.of_the_budget);
	        TextPaint textPaint = new TextPaint(mTextColorPaint);
	        textPaint.setTextAlign(Paint.Align.CENTER);
	        textPaint.setTextSize(mRadius / 10);
	        
	        // The caption wraps within a width of mRadius. The translate shifts it below the
	        // number, and canvas.restore later undoes that shift.
	        StaticLayout sl = new StaticLayout(budget, textPaint, (int)mRadius, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
	        canvas.translate(0, mRadius / 10 + 10);
	        sl.draw(canvas);
        }
        else 
        {
	        float verticalSpacingPxs = 8 * getResources().getDisplayMetrics().density;
	        float verticalSpacingLinePxs = 10 * getResources().getDisplayMetrics().density;
	        float breakLineStrokePxs = 1 * getResources().getDisplayMetrics().density;
    	
	        // Total height of the stacked block: number, gap, line, gap, budget row. It is used to
	        // centre the block vertically on the origin.
	        int textCurrentHeight = 0;
	        
	        String text = String.valueOf(mProgressTitleCurrentKwh);
	        
	        Rect bounds = new Rect();
	        mTextColorPaint.setTextSize(mRadius / 2);
	        mTextColorPaint.getTextBounds(text, 0, text.length(), bounds);
	        
	        String budgetString = String.valueOf(mProgressTitleBudget);
	        Rect bounds2 = new Rect();
	        mBudgetPaint.setTextSize(mTextColorPaint.getTextSize() / 3);
	        mBudgetPaint.getTextBounds(budgetString, 0, budgetString.length(), bounds2);
	        
	        textCurrentHeight += bounds.height();
	        textCurrentHeight += verticalSpacingPxs;
	        textCurrentHeight += breakLineStrokePxs;
	        textCurrentHeight += verticalSpacingLinePxs;
	        textCurrentHeight += bounds2.height();
	        
	        // Turns half the block height into the baseline of the first line. Example: number
	        // height 60, density 2 gaps 16 + 2 + 20, budget height 20 give 118, so the baseline is
	        // 60 - 59 = 1. The line then lands at 17 and the budget baseline at 59, so the block
	        // spans -59 to 59.
	        int startYPxs = (int)(textCurrentHeight / 2f);
			startYPxs = bounds.height() - startYPxs;
			
	        canvas.drawText(text, 0 - (bounds.right / 2), startYPxs, mTextColorPaint);
	        
	        
	        startYPxs += verticalSpacingPxs;
	        // The separator extends 8 dp beyond the number's measured width on each side.
	        canvas.drawLine(0 - (int)(bounds.right / 2 + verticalSpacingPxs),
	        		startYPxs, 
	        		(int)(bounds.right / 2 + verticalSpacingPxs), 
	        		startYPxs, 
	        		mLinePaint);
	        
	        startYPxs += breakLineStrokePxs;
	        startYPxs += verticalSpacingLinePxs;
	        
	        startYPxs += bounds2.height();
	        
	        String kwh = this.getResources().getString(R.string.kwh);
	        Paint paint3 = new Paint(mBudgetPaint);
	        Rect kwhBounds = new Rect();
	        paint3.getTextBounds(kwh, 0, kwh.length(), kwhBounds);
	        // Centres the budget number and the kWh label as one row, with a 5 px gap between
	        // them.
	        int displayPosition = 0 - (int)(((bounds2.right + 5 + kwhBounds.right)/ 2f));
	        
	        canvas.drawText(budgetString, 
	        		0 - (int)(((bounds2.right + 5 + kwhBounds.right)/ 2f)), 
	        		startYPxs,
	        		mBudgetPaint);
	        
	        canvas.drawText(kwh, 
	        		displayPosition + bounds2.right + 5, 
	        		startYPxs, 
	        		paint3);
        }

        // Undoes what was drawn after canvas.save, which includes the caption translation in
        // percentage mode.
        canvas.restore();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {
        final int height = getDefaultSize(getSuggestedMinimumHeight(),
                heightMeasureSpec);
        final int width = getDefaultSize(getSuggestedMinimumWidth(),
                widthMeasureSpec);
        // The measured width is cut to the smaller side while the height stays as given. Example:
        // 300x400 gives a 300x400 view with dx 0 and dy 100. Centre gravity then puts the origin
        // at (150, 200).
        final int min = Math.min(width, height);
        setMeasuredDimension(min, height);
        final float halfWidth = min * 0.5f;
        float padingPxs = mCirclePadding * getResources().getDisplayMetrics().density;
        mRadius = halfWidth - padingPxs;
        // Insets place the circle's square within the leftover space along each axis.
        computeInsets(width - min, height - min);
        mTranslationOffsetX = mHorizontalInset + halfWidth;
        mTranslationOffsetY = mVerticalInset + halfWidth;
    }

    @SuppressLint("NewApi")
	private void computeInsets(int dx, int dy) {
        // START and END are turned into LEFT and RIGHT for the layout direction, where the API
        // supports it; otherwise the raw gravity is used.
        int absoluteGravity = mGravity;
        // getLayoutDirection() is only available from API 17
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            final int layoutDirection = getLayoutDirection();
            absoluteGravity = Gravity.getAbsoluteGravity(mGravity,
                    layoutDirection);
        }

        switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
        case Gravity.LEFT:
            mHorizontalInset = 0;
            break;
        case Gravity.RIGHT:
            mHorizontalInset = dx;
            break;
        case Gravity.CENTER_HORIZONTAL:
        default:
            // Any gravity that is not LEFT or RIGHT centres the circle horizontally.
            mHorizontalInset = dx / 2;
            break;
        }
        switch (absoluteGravity & Gravity.VERTICAL_GRAVITY_MASK) {
        case Gravity.TOP:
            mVerticalInset = 0;
            break;
        case Gravity.BOTTOM:
            mVerticalInset = dy;
            break;
        case Gravity.CENTER_VERTICAL:
        default:
            // Any gravity that is not TOP or BOTTOM centres the circle vertically.
            mVerticalInset = dy / 2;
            break;
        }
    }

    private float getCurrentProgress() {
    	return (mProgress * DEFAULT_THETA);
    }
    
    private void updateBoundColor() {
        mBoundColorPaint = getPaint(mBoundColor, mCircleStrokeWidth);
        // FILL_AND_STROKE makes this a solid disc in the bound color. Smaller circles drawn over
        // it leave only a ring of it visible.
        mBoundColorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        invalidate();
    }
    
    private void updateProgressBackgroundColor() {
        // A negative width from the attribute is clamped to 0 before it is used as a stroke width.
        float strokeWidth = (mCircleStrokeWidth < 0) ? 0 : mCircleStrokeWidth;
        mProgressBackgroundColorPaint = getPaint(mProgressBackgroundColor, strokeWidth);
        invalidate();
    }
    
    private void updateProgressColor() {
    	float strokeWidth = (mCircleStrokeWidth < 0) ? 0 : mCircleStrokeWidth;
        mProgressColorPaint = getPaint(mProgressColor, strokeWidth);
        invalidate();
    }
    
    private void updateTextBackgroundColor() {
        mTextBackgroundColorPaint = getPaint(mTextBackgroundColor, mCircleStrokeWidth);
        mTextBackgroundColorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        invalidate();
    }

    private void updateTextColor() {
        mTextColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextColorPaint.setColor(mTextColor);
        mTextColorPaint.setAntiAlias(true);
        // This text size is a default only; onDraw sets the size from mRadius before each use.
        mTextColorPaint.setTextSize(32);
        mTextColorPaint.setTextAlign(Paint.Align.LEFT);
        mTextColorPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        
        invalidate();
    }
    
    private int getTextColor() {
        return mTextColor;
    }
    
    private Paint getPaint(int color, float strokeWidth) { 
    	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        
        return paint;
    }
    
    private void setOutlineCirclePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        // This color is hidden by the radial gradient shader that onDraw sets on every draw.
        paint.setColor(mTextBackgroundColor);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        
        mOutlineCirclePaint = paint;
    }
    
    private void setBudgetPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        paint.setColor(mTextColor);
        paint.setAntiAlias(true);
        // onDraw replaces this size with a third of the main number's size.
        paint.setTextSize(32);
        paint.setTextAlign(Paint.Align.LEFT);
        
        mBudgetPaint = paint;
    }
    
    /**
     * Takes effect on the next draw.
     */
    public void setProgressBarTitleType(PROGRESS_BAR_TITLE_TYPE type) {
    	mProgressBarTitleType = type;
    }

}
