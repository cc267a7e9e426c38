/*
 * Exposes an ImageView's image matrix as a TransformableContent. The MATRIX scale type makes the
 * view draw its drawable through mDisplayMatrix, and setContentMatrix copies the incoming matrix
 * into it and applies it again. The content size is the drawable's intrinsic size, or 0x0 with no
 * drawable, and the boundary is the view's own width and height.
 */
package com.obnonor.dch.ui.ipcam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class TransformableImageView extends ImageView implements TransformableContent {

	private static final boolean DEBUG = false;
	private final Matrix mDisplayMatrix = new Matrix();

	private RectF mDebugRect;
	private Paint mDebugPaint;

	public TransformableImageView(Context context) {
		super(context);

		// setImageMatrix only affects drawing when the scale type is MATRIX, so the order of these
		// two calls matters.
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(mDisplayMatrix);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public void getContentSize(RectF rectF) {
		float w = 0, h = 0;
		Drawable d = getDrawable();
		if (d != null) {
			w = d.getIntrinsicWidth();
			h = d.getIntrinsicHeight();
		}

		rectF.set(0, 0, w, h);
	}

	@Override
	public void setContentMatrix(Matrix matrix) {
		// Copying the values means later changes to the caller's matrix have no effect until
		// setContentMatrix is called again.
		mDisplayMatrix.set(matrix);
		setImageMatrix(mDisplayMatrix);
	}

	@Override
	public void getContentMatrix(Matrix matrix) {
		matrix.set(mDisplayMatrix);
	}

	@Override
	public int getBoundaryWidth() {
		return getWidth();
	}

	@Override
	public int getBoubdaryHeight() {
		return getHeight();
	}
}
