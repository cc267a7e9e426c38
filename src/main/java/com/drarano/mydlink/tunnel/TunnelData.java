package com.drarano.mydlink.tunnel;

import java.nio.ByteBuffer;

/**
 * One relay data frame: a fixed 1024-byte block whose first four bytes (big-endian) are its
 * cookie. After connecting to the data port the relay sends a frame with OK_COOKIE and the
 * client answers with an AOK frame.
 */
public class TunnelData {

    private static final int FRAME_SIZE = 1024;
    /** "OK\0\0" */
    public static final int OK_COOKIE = 0x4F4B0000;
    /** "AOK\0" */
    private static final int AOK_COOKIE = 0x414F4B00;

    private final ByteBuffer dataBuffer = ByteBuffer.allocate(FRAME_SIZE);

    /** The frame's bytes; reads append at its position, writes send position..limit. */
    public ByteBuffer getDataBuffer() {
        return dataBuffer;
    }

    public int getCookie() {
        return dataBuffer.getInt(0);
    }

    /** Zeroes the frame and makes the whole block free for reading into. */
    public void reset() {
        java.util.Arrays.fill(dataBuffer.array(), (byte) 0);
        dataBuffer.clear();
    }

    /** Fills the frame as the AOK answer, ready to be written whole. */
    public void genAOKTunnelData() {
        reset();
        dataBuffer.putInt(0, AOK_COOKIE);
    }
}
