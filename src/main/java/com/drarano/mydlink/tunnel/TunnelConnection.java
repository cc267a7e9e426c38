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

    /**
     * Reads until tunnelData holds a whole frame: 1 then, 0 when no frame began within timeout
     * ms, -1 once the connection is closed.
     */
    public int recv(TunnelData tunnelData, int timeout) {
        ByteBuffer buf = tunnelData.getDataBuffer();
        try {
            while (buf.hasRemaining()) {
                if (httpTunnel != null) {
                    if (httpTunnel.recvData(tunnelData) <= 0) {
                        return -1;
                    }
                } else if (recvSelector.select(timeout) > 0) {
                    recvSelector.selectedKeys().clear();
                    if (dataChannel.read(buf) < 0) {
                        return -1;
                    }
                } else if (buf.position() == 0) {
                    return 0;
                }
            }
            return 1;
        } catch (Exception e) {
            return -1;
        }
    }
}
