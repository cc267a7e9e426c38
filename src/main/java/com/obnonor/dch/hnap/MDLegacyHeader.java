/*
 * Reads fields from a fixed-layout little-endian binary header by absolute offset into the wrapped
 * array, so the getters leave the buffer position alone and can be called in any order.
 */
package com.obnonor.dch.hnap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MDLegacyHeader {

	private static final int HEADER_OFFSET_DATA_SIZE = 8;
	private static final int HEADER_OFFSET_DATA_TIMESTAMP = 16;
	private static final int HEADER_OFFSET_DATA_TIMESTAMP_US = 20;	
	private static final int HEADER_OFFSET_DATA_WIDTH = 32;
	private static final int HEADER_OFFSET_DATA_HEIGHT = 34;
	private static final int HEADER_OFFSET_DATA_FRAME_RATE = 30;
	
	private ByteBuffer mData;
	
	public MDLegacyHeader(byte[] headerData) {
		mData = ByteBuffer.wrap(headerData);
		mData.order(ByteOrder.LITTLE_ENDIAN);
	}
	
	public int getDataSize() {
		return mData.getInt(HEADER_OFFSET_DATA_SIZE);
	}
	
	public int getVideoWidth() {
		return mData.getShort(HEADER_OFFSET_DATA_WIDTH);
	}

	public int getVideoHeight() {
		return mData.getShort(HEADER_OFFSET_DATA_HEIGHT);
	}

	public long getTimestamp() {
		int value1 = mData.getInt(HEADER_OFFSET_DATA_TIMESTAMP);
		int value2 = mData.getInt(HEADER_OFFSET_DATA_TIMESTAMP_US);
		// The value at offset 16 is scaled by one million and the value at offset 20 is added, so
		// 5 and 250000 give 5250000; the long literal makes the product a long, so it cannot
		// overflow an int.
		return value1 * 1000000L + value2;
	}
	
	public int getFps() {
		return (int)mData.getShort(HEADER_OFFSET_DATA_FRAME_RATE);
	}	
}
