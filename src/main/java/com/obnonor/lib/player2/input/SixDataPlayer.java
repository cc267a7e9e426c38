package com.obnonor.lib.player2.input;

/**
 * Input side of a player that is fed raw bytes by the caller.
 */
public interface SixDataPlayer {
	/**
	 * Write data to player
	 */
	public int write(byte[] data, int offset, int count, long timestamp);
}
