/*
 * Pairs a time-zone index with its time-zone string; both are fixed at construction.
 */
package com.obnonor.dch.device.config;

public class MDTimeZone {
	private int mIndex;
	private String mTimeZone;
	
	public MDTimeZone(int index, String timeZone) {
		mIndex = index;
		mTimeZone = timeZone;
	}
	
	public int getTimeZoneIndex() {
		return mIndex;
	}
	
	public String getTimeZone() {
		return mTimeZone;
	}
}
