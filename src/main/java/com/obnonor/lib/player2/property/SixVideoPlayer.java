package com.obnonor.lib.player2.property;

/**
 * Size query; the MediaCodec players return -1 until the decoder reports an output format.
 */
public interface SixVideoPlayer {
	/**
	 * Get the width of the video
	 */
	public int getVideoWidth();
	
	/**
	 * Get the height of the video
	 */
	public int getVideoHeight();
	
	/**
	 * Interface definition of a callback to be invoked when the video size
	 * is known or updated.
	 */
	public interface OnVideoSizeChangedListener {
		public void onVideoSizeChanged(SixVideoPlayer player, int w, int h);
	}
	
	/**
	 * Register a callback to be invoked when the video size is known or updated.
	 */
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);
}
