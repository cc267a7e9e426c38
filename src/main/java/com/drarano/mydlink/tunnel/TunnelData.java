package com.drarano.mydlink.tunnel;

import java.nio.ByteBuffer;

/**
 * One relay data frame: a fixed 1024-byte block whose first four bytes (big-endian) are its
 * cookie. After connecting to the data port the relay sends a frame with OK_COOKIE and the
 * client answers with an AOK frame. Then the frames carry the tunnel's channels:
 * cookie DATA_COOKIE, channel id @4, channel state (Common.CHANNEL_STATE_*) @8, payload length
 * @12, payload @16 (for INIT the device port to connect to, as an int); keep-alive frames carry
 * only KEEP_ALIVE_COOKIE.
 */
public class TunnelData {

    private static final int FRAME_SIZE = 1024;
    private static final int HEADER_SIZE = 16;
    public static final int MAX_PAYLOAD = FRAME_SIZE - HEADER_SIZE;
    /** "OK\0\0" */
    public static final int OK_COOKIE = 0x4F4B0000;
    /** "AOK\0" */
    private static final int AOK_COOKIE = 0x414F4B00;
    /** "DAT\0" */
    public static final int DATA_COOKIE = 0x44415400;
    /** "KAL\0" */
    public static final int KEEP_ALIVE_COOKIE = 0x4B414C00;

    private final ByteBuffer dataBuffer = ByteBuffer.allocate(FRAME_SIZE);

    /** The frame's bytes; reads append at its position, writes send position..limit. */
    public ByteBuffer getDataBuffer() {
        return dataBuffer;
    }

    public int getCookie() {
        return dataBuffer.getInt(0);
    }

    public int getChannel() {
        return dataBuffer.getInt(4);
    }

    public long getChannelState() {
        return dataBuffer.getInt(8);
    }

    public int getPayloadLength() {
        return dataBuffer.getInt(12);
    }

    /** Offset of the payload in getDataBuffer().array(). */
    public int getPayloadOffset() {
        return HEADER_SIZE;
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

    /** Fills the frame for a channel, ready to be written whole. */
    public void genChannelTunnelData(int channel, long state, byte[] payload, int length) {
        reset();
        dataBuffer.putInt(0, DATA_COOKIE);
        dataBuffer.putInt(4, channel);
        dataBuffer.putInt(8, (int) state);
        dataBuffer.putInt(12, length);
        System.arraycopy(payload, 0, dataBuffer.array(), HEADER_SIZE, length);
    }

    /** Fills the frame as a keep-alive, ready to be written whole. */
    public void genKeepAliveTunnelData() {
        reset();
        dataBuffer.putInt(0, KEEP_ALIVE_COOKIE);
    }
}
