/*
 * Minimal playback contract: start, stop, free resources and push PCM bytes.
 */
package com.obnonor.lib.audio;

public interface SixPcmPlayer {
	public void play();
	public void stop();
	public void release();
	public int write(byte[] audioData, int offsetInBytes, int sizeInBytes);
}
