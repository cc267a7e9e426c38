/*
 * Pairs a device with a sound value; SoundNotifyThread posts one on the EventBus for each positive
 * value it parses.
 */
package com.obnonor.dch.device.ipcam.soundnotify;

import com.obnonor.dch.device.MDBaseDevice;

public class SoundNotifyEvent {
	private MDBaseDevice mBaseDevice;
	private int mSoundVal;
	public SoundNotifyEvent(MDBaseDevice device, int value) {
		mBaseDevice = device;
		mSoundVal = value;
	}
	public MDBaseDevice getDevice(){
		return mBaseDevice;
	}
	public int getSoundValue(){
		return mSoundVal;
	}
}
