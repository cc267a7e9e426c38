/*
 * Lets a player render its output into a SurfaceTexture.
 */
package com.obnonor.lib.player2.output;

import android.graphics.SurfaceTexture;

public interface SixTexturePlayer {
	public void setSurfaceTexture(SurfaceTexture st);
}
