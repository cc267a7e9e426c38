package com.obnonor.lib.audio;

/**
 * Position callbacks from SixPcmPlayer; each method receives the player that raised the event.
 */
public interface OnPlaybackPositionUpdateListener  {
	 /**
	  * Called on the listener to notify it that the previously set marker has been reached
	  * by the player.
	  */
	void onMarkerReached(SixPcmPlayer player);

	 /**
	  * Called on the listener to periodically notify it that the player has reached 
	  * the update period set on the player.
	  */
	void onPeriodicNotification(SixPcmPlayer player);
}
