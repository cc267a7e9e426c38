/*
 * Basic player lifecycle, start and stop, with listeners for readiness and for errors; an error
 * carries a numeric code and a text detail.
 */
package com.obnonor.lib.player2.video;

public interface SixPlayer {
	
	public void start();
	
	public void stop();
	
	public interface OnPreparedListener {
		public void onPrepared(SixPlayer player);
	}
	
	public void setOnPreparedListener(OnPreparedListener listener);
	
	public interface OnErrorListener {
		public void onError(SixPlayer player, int what, String extra);
	}
	
	public void setOnErrorListener(OnErrorListener listener);
}
