package com.drarano.mydlink.tunnel;

import com.drarano.mydlink.util.SystemConfig;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * A connection that carries a tunnel's frames: either a (non-blocking) data channel watched by
 * the send and receive selectors, or an HTTP tunnel.
 */
public abstract class TunnelConnection {

    private static final int SEND_TIMEOUT = 3000;

    protected SystemConfig systemConfig;
    protected SocketChannel dataChannel;
    protected Selector sendSelector;
    protected Selector recvSelector;
    protected HttpTunnel httpTunnel;

    public abstract int init();

    /** 0 once connected, -1 on failure. */
    public abstract int connect();

    public abstract int close();

    public abstract void keepAlive(SystemConfig systemConfig, TunnelData sendTunnelData, int nTimeOut);

    /** Sends the frame's bytes from position to limit; 0 when all went out, else -1. */
    public int send(TunnelData tunnelData) {
        try {
            if (httpTunnel != null) {
                return httpTunnel.sendData(tunnelData) ? 0 : -1;
            }
            ByteBuffer buf = tunnelData.getDataBuffer();
            while (buf.hasRemaining()) {
                if (sendSelector.select(SEND_TIMEOUT) == 0) {
                    return -1;
                }
                sendSelector.selectedKeys().clear();
                if (dataChannel.write(buf) < 0) {
                    return -1;
                }
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
