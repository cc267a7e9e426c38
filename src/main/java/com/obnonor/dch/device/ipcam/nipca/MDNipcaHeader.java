/*
 * Reads a frame header's payload size, video size, frame rate and timestamp as little-endian
 * fields at fixed offsets in the wrapped array.
 */
package com.obnonor.dch.device.ipcam.nipca;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MDNipcaHeader {

    private static final int HEADER_OFFSET_DATA_SIZE = 8;
    private static final int HEADER_OFFSET_DATA_WIDTH = 32;
    private static final int HEADER_OFFSET_DATA_HEIGHT = 34;
    private static final int HEADER_OFFSET_DATA_TIMESTAMP = 16;
    private static final int HEADER_OFFSET_DATA_TIMESTAMP_US = 20;
    private static final int HEADER_OFFSET_DATA_FRAME_RATE = 30;

    private ByteBuffer mData;

    public MDNipcaHeader(byte[] data) {
        mData = ByteBuffer.wrap(data);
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

    /**
     * Combines whole seconds and microseconds into one microsecond count, multiplying by a long so
     * large second values cannot overflow int; e.g. 5 s and 250000 µs give 5250000.
     */
    public long getTimestamp() {
        int timestamp = mData.getInt(HEADER_OFFSET_DATA_TIMESTAMP);
        int timestampUs = mData.getInt(HEADER_OFFSET_DATA_TIMESTAMP_US);

        return timestamp * 1000000L + timestampUs;
    }

    public int getFps() {
        return mData.getShort(HEADER_OFFSET_DATA_FRAME_RATE);
    }

}
