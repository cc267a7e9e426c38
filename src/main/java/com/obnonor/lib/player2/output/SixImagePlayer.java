package com.obnonor.lib.player2.output;

import android.graphics.Bitmap;

/**
 * Output side of a player that delivers decoded frames as Bitmaps to a listener.
 */
public interface SixImagePlayer {
	/**
	 * Interface definition for a callback to be invoked when a Bitmap has updated.
	 */
	public interface OnImageListener {
		public void onImage(SixImagePlayer player, Bitmap bitmap);
	}
	
	/**
	 * Register a callback to be invoked when a Bitmap has updated.
	 */
	public void setOnImageListener(OnImageListener listener);
}
