/*
 * Hosts one TextureView inside a frame and moves it as a TransformableContent. setContentSize
 * sizes the inner view to the content's pixel size, and setContentMatrix maps the matrix onto that
 * view's scale and translation around its top-left corner. Only scale X and the two translations
 * are read, so a matrix is treated as a uniform scale plus a shift, and any other entries are
 * dropped. The boundary is this frame's size, and the surface texture calls pass straight to the
 * inner view.
 */
package com.obnonor.dch.ui.ipcam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.obnonor.lib.utils.LogUtil;

public class TransformableTextureView extends FrameLayout implements
		TransformableContent {

	private static final String TAG = "TransformableTextureView";
	private TextureView mTextureView;

	/**
	 * Holds the caller's own Matrix object, not a copy. While it is null, getContentMatrix resets
	 * the target to identity, because Matrix.set(null) does that.
	 */
	private Matrix mMatrix;
	private int mContentWidth = 0;
	private int mContentHeight = 0;

	public TransformableTextureView(Context context) {
		super(context);
		init(context);
	}

	public TransformableTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TransformableTextureView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	@SuppressLint("NewApi")
	public TransformableTextureView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	private void init(Context context) {
		mTextureView = new TextureView(context);
		addView(mTextureView, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentMatrix(Matrix matrix) {

		LogUtil.v(TAG, "setContentMatrix " + matrix.toShortString());

		mMatrix = matrix;
		float[] f = new float[9];
		mMatrix.getValues(f);
		// In the row-major 3x3 array, indices 0, 2 and 5 are scale X, translate X and translate Y.
		// A scale of 2 with translation (-100,-50) draws the view twice as large, shifted left 100
		// and up 50.
		float scale = f[0];
		float transX = f[2];
		float transY = f[5];

		// With the pivot at 0,0, a content point x lands at x*scale+transX, which matches how the
		// matrix maps it.
		mTextureView.setPivotX(0f);
		mTextureView.setPivotY(0f);
		mTextureView.setScaleX(scale);
		mTextureView.setScaleY(scale);
		mTextureView.setTranslationX(transX);
		mTextureView.setTranslationY(transY);
	}

	@Override
	public void getContentMatrix(Matrix matrix) {
		matrix.set(mMatrix);
		LogUtil.v(TAG, "getContentMatrix " + matrix.toShortString());
	}

	@Override
	public void getContentSize(RectF rectF) {
		rectF.set(0, 0, mContentWidth, mContentHeight);
		LogUtil.v(TAG, "getContentSize " + rectF.toShortString());
	}

	public void setContentSize(int w, int h) {

		// The size starts at 0x0, so getContentSize reports zero and the inner view fills the
		// frame until this is first called. The layout only changes when the size does.
		if (mContentWidth != w || mContentHeight != h) {
			mContentWidth = w;
			mContentHeight = h;
			mTextureView.setLayoutParams(new FrameLayout.LayoutParams(
					mContentWidth, mContentHeight));
		}
	}

	@Override
	public int getBoundaryWidth() {
		return getWidth();
	}

	@Override
	public int getBoubdaryHeight() {
		return getHeight();
	}

	/**
	 * Stays null until the inner TextureView's surface is available.
	 */
	public SurfaceTexture getSurfaceTexture() {
		return mTextureView.getSurfaceTexture();
	}

	public void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
		mTextureView.setSurfaceTextureListener(listener);
	}

}
