/*
 * Lets a player render its output onto the Surface of a SurfaceHolder.
 */
package com.obnonor.lib.player2.output;

import android.view.SurfaceHolder;

public interface SixSurfacePlayer {
	public void setDisplay(SurfaceHolder sh);
}
