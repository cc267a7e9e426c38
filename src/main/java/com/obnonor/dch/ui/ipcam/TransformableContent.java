/*
 * Contract for a view whose content is moved by a matrix and reports its content size and viewport
 * bounds.
 */
package com.obnonor.dch.ui.ipcam;

import android.graphics.Matrix;
import android.graphics.RectF;

public interface TransformableContent {

	void setContentMatrix(Matrix matrix);

	void getContentMatrix(Matrix matrix);

	void getContentSize(RectF rectF);

	int getBoundaryWidth();

	int getBoubdaryHeight();

}
