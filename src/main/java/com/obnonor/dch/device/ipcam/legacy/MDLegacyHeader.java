/*
 * Reads stream parameters from a legacy frame header as little-endian 16-bit fields at fixed byte
 * offsets, straight from the wrapped caller array.
 */
package com.obnonor.dch.device.ipcam.legacy;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MDLegacyHeader {
    private static final int HEADER_OFFSET_DATA_BITRATE = 12;
    private static final int HEADER_OFFSET_DATA_HEIGHT = 10;
    private static final int HEADER_OFFSET_DATA_WIDTH = 8;
    private static final int HEADER_OFFSET_DATA_FRAME_RATE = 6;

    private ByteBuffer mData;

    public MDLegacyHeader(byte[] data) {
        mData = ByteBuffer.wrap(data);
        mData.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * getShort is signed, so a stored value above 32767 comes back negative; absolute indexing
     * leaves the buffer position alone, so getters work in any order.
     */
    public int getVideoWidth() {
        return mData.getShort(HEADER_OFFSET_DATA_WIDTH);
    }

    public int getVideoHeight() {
        return mData.getShort(HEADER_OFFSET_DATA_HEIGHT);
    }

    public int getFps() {
        return mData.getShort(HEADER_OFFSET_DATA_FRAME_RATE);
    }

    public int getBitRate() {
        return mData.getShort(HEADER_OFFSET_DATA_BITRATE);
    }

}
