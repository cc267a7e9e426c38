/*
 * Implements the PCM player interface by passing each call to an AudioTrack built in the
 * constructor from the same arguments. Every method first checks for a null track, so after
 * release the player ignores further calls.
 */
package com.obnonor.lib.audio;

import android.media.AudioTrack;

public class AndroidPcmPlayer implements SixPcmPlayer {
	private int mChannels;
	private int mUnitSize;
	private double mEndMark;
	private AudioTrack mAudioTrack;

	public AndroidPcmPlayer(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode) {
		mChannels = channelConfig;
		mUnitSize = bufferSizeInBytes;
		mAudioTrack = new AudioTrack(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
		mEndMark = 0;
	}
	
	@Override
	public void play() {
		if (mAudioTrack != null)
			mAudioTrack.play();
	}
	
	@Override
	public void stop() {
		if (mAudioTrack != null)
			mAudioTrack.stop();
	}
	
	@Override
	public void release() {
		if (mAudioTrack != null)
			mAudioTrack.release();
		// Nulling the track turns later play, stop and write calls into no-ops instead of letting
		// them reach a released AudioTrack.
		mAudioTrack = null;
	}

	@Override
	public int write(byte[] audioData, int offsetInBytes, int sizeInBytes) {
		try {
			if (mAudioTrack != null) {
				int size = mAudioTrack.write(audioData, offsetInBytes, sizeInBytes);
				// Accumulates the byte count that AudioTrack reports as written, divided by
				// channelConfig times the buffer size given to the constructor.
				mEndMark += (double) size / (mChannels * mUnitSize);
			}
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
		// TODO FIX this return
		return AudioTrack.ERROR_INVALID_OPERATION;
	}
}
