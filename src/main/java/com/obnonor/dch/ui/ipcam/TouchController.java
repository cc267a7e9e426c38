/*
 * Turns touches on a content view into pan and pinch zoom of a TransformableContent, and leaves
 * the matrix arithmetic to ContentTransformUtils. onTouch feeds every event to a gesture detector,
 * which handles taps and scrolls, and to a scale detector. While a pinch is active, mIsScaling
 * stops scroll pans. When the finger lifts, a fit animation starts, and mAutoFitRunnable plays it
 * frame by frame on the content view. If the view is not a TransformableContent, only the tap
 * callback and the parent interception toggling take effect.
 */
package com.obnonor.dch.ui.ipcam;

import android.content.Context;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

public class TouchController implements View.OnTouchListener {

	public interface OnImageClickListener {
		void onImageClick();
	}

	/**
	 * Zoom-in steps are skipped once the transformed region is wider than this many times the
	 * boundary width.
	 */
	private static final int MAX_SCALE = 2;
	private static final long FIT_ANIM_DURATION = 300;

	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleGestureDetector;
	private TransformableContent mTransformContent;
	private Animation mFitAnimation;
	private View mContentView;

	/**
	 * A lock flag sets the matching scroll distance to zero, and mIsScaling is true from
	 * onScaleBegin until onScaleEnd.
	 */
	private boolean mIsVerticalTransformLocked = false, mIsHorizontalTransfromLocked = false, mIsScaling = false;
	private OnImageClickListener mListener = null;

	/**
	 * Reused as the output of getTransformedRegion by onScale and both pannable checks.
	 */
	private final RectF mScaledRegion = new RectF(); // working object

	/**
	 * Applies one frame of the fit animation and reposts itself while getTransformation reports
	 * more frames, so it stops after applying the last frame.
	 */
	private final Runnable mAutoFitRunnable = new Runnable() {
		// Reused on every frame, and its matrix is copied into the content on each run.
		private final Transformation mTransform = new Transformation();

		@Override
		public void run() {
			if (mTransformContent != null && mFitAnimation != null) {
				boolean more = mFitAnimation.getTransformation(
						AnimationUtils.currentAnimationTimeMillis(), mTransform);
				mTransformContent.setContentMatrix(mTransform.getMatrix());
				if (more) {
					ViewCompat.postOnAnimation(mContentView, this);
				}
			}
		}
	};

	/**
	 * Each step pans by how far the pinch focus moved, then zooms about the new focus, so the
	 * content follows both fingers.
	 */
	private ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
		private float mPrevX, mPrevY;

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			mIsScaling = false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mIsScaling = true;

			mPrevX = detector.getFocusX();
			mPrevY = detector.getFocusY();

			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (mTransformContent != null) {
				float curX = detector.getFocusX();
				float curY = detector.getFocusY();
				// If the focus moves from (100,100) to (110,95), the content pans by (10,-5)
				// before zooming.
				float dx = curX - mPrevX;
				float dy = curY - mPrevY;

				ContentTransformUtils.panBy(mTransformContent, dx, dy);
				ContentTransformUtils.getTransformedRegion(mTransformContent,
						mScaledRegion);

				float factor = detector.getScaleFactor();
				// With a boundary width of 1000 and a region 2100 wide, a factor of 1.05 is
				// skipped, while 0.95 still zooms out. The check runs before zoomBy, so the last
				// allowed step can go a little past the limit.
				if (factor > 1
						&& mScaledRegion.width() > MAX_SCALE
								* mTransformContent.getBoundaryWidth()) {
					// do nothing
				} else {
					ContentTransformUtils.zoomBy(mTransformContent, factor,
							curX, curY);
				}

				// Saving the focus makes the next step pan only by the change since this one.
				mPrevX = curX;
				mPrevY = curY;
			}

			return true;
		}
	};

	private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// GestureDetector calls this without waiting for double-tap confirmation, so the first
			// tap of a double tap also fires onImageClick.
			if (mListener != null) {
				mListener.onImageClick();
			}

			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (mTransformContent != null && !mIsScaling) {
				if (mIsHorizontalTransfromLocked)
					distanceX = 0;

				if (mIsVerticalTransformLocked)
					distanceY = 0;

				// The scroll distances are the previous position minus the current one, so they
				// are negated to move the content with the finger.
				ContentTransformUtils.panWithBoundary(mTransformContent,
						-distanceX, -distanceY);
			}

			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

	};

	public TouchController(Context context, View content) {
		mGestureDetector = new GestureDetector(context, mOnGestureListener);
		mScaleGestureDetector = new ScaleGestureDetector(context,
				mOnScaleGestureListener);

		// Every callback returns false, so double taps add no behaviour of their own.
		mGestureDetector
				.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						return false;
					}

					@Override
					public boolean onDoubleTapEvent(MotionEvent e) {
						return false;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						return false;
					}
				});

		mContentView = content;
		// For any other view, mTransformContent stays null and every transform path is skipped.
		if (content instanceof TransformableContent) {
			mTransformContent = (TransformableContent) content;
		}

		setContentScaleType(Scale.FIT_SCREEN_INSIDE);
		// A zero-duration fit still goes through the posted runnable, so it is applied on the next
		// animation frame.
		autoFitScreen(true);
	}

	public void lockHorizontalTransformation() {
		mIsHorizontalTransfromLocked = true;
	}

	public void unlockHorizontalTransformation() {
		mIsHorizontalTransfromLocked = false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		mScaleGestureDetector.onTouchEvent(event);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// While a finger is down, the parent may not intercept, so it can't take over a pan.
		// ACTION_UP and ACTION_CANCEL hand control back and animate to fit.
		case MotionEvent.ACTION_DOWN:
			stopInterceptEvent();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startInterceptEvent();
			autoFitScreen(false);
			break;
		}

		// Returning true keeps the following events of the gesture coming to this listener.
		return true;
	}

	/**
	 * True when the content's left edge lies left of the view, for example left = -40, so dragging
	 * right can show more of it.
	 */
	public boolean isTowardRightPannable() {
		boolean isTowardRightPannable = false;
		if (mTransformContent != null) {
			ContentTransformUtils.getTransformedRegion(mTransformContent,
					mScaledRegion);
			if (mScaledRegion.left < 0) {
				isTowardRightPannable = true;
			}
		}
		return isTowardRightPannable;
	}

	/**
	 * True when the right edge lies beyond the boundary, for example right = 1100 with width 1000.
	 */
	public boolean isTowardLeftPannable() {
		boolean isTowardLeftPannable = false;
		if (mTransformContent != null) {
			int boundaryWidth = mTransformContent.getBoundaryWidth();
			ContentTransformUtils.getTransformedRegion(mTransformContent,
					mScaledRegion);
			if (mScaledRegion.right > boundaryWidth) {
				isTowardLeftPannable = true;
			}
		}
		return isTowardLeftPannable;
	}

	public void setContentScaleType(int scale) {
		ContentTransformUtils.scale(mTransformContent, scale);
	}

	/**
	 * No frames are posted when createAutoFitAnimation returns null. The runnable reads
	 * mFitAnimation on every frame, so replacing it sends a running frame loop to the new
	 * animation.
	 */
	public void autoFitScreen(boolean noAnimation) {
		if (mTransformContent != null) {
			long duration = noAnimation ? 0 : FIT_ANIM_DURATION;
			mFitAnimation = ContentTransformUtils.createAutoFitAnimation(
					mTransformContent, duration);
			if (mFitAnimation != null) {
				mFitAnimation.start();
				ViewCompat.postOnAnimation(mContentView, mAutoFitRunnable);
			}
		}
	}

	public void setOnImageClickListener(OnImageClickListener listener) {
		mListener = listener;
	}

	/**
	 * The content view must have a parent at this point.
	 */
	private void stopInterceptEvent() {
		mContentView.getParent().requestDisallowInterceptTouchEvent(true);
	}

	private void startInterceptEvent() {
		mContentView.getParent().requestDisallowInterceptTouchEvent(false);
	}

}
