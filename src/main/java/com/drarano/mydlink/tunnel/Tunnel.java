package com.drarano.mydlink.tunnel;

import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.util.Common;
import com.drarano.mydlink.util.Logers;
import com.drarano.mydlink.util.SystemConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One tunnel slot of the TunnelManager: its settings, whether it is in use, its type (0 pin-pon,
 * 1 relay) and the connection carrying it.
 * A relay tunnel listens on 127.0.0.1 for each device port asked for; each accepted connection
 * becomes a channel (at most Common.MAX_CHANNEL_NUM at once) carried in TunnelData frames:
 * CHANNEL_STATE_INIT with the device port, DATA with the bytes, EXIT from each side when its end
 * closed (the device's EXIT closes the local connection). A channel id is free again once both
 * sides sent EXIT. A receive loop hands the
 * device's frames to the channels and a timer sends keep-alives.
 */
public class Tunnel {

    private static final int TUNNEL_TYPE_PINPON = 0;
    private static final int TUNNEL_TYPE_RELAY = 1;
    private static final int KEEP_ALIVE_PERIOD = 5000;
    private static final int RECV_TIMEOUT = 1000;

    private SystemConfig systemConfig;
    private int state;
    private int tunnelType;
    private TunnelConnection connection;
    private final Object sendLock = new Object();
    private final Channel[] channels = new Channel[Common.MAX_CHANNEL_NUM];
    private final Map<Integer, ServerSocket> listeners = new HashMap<Integer, ServerSocket>();
    private Timer keepAliveTimer;
    private volatile boolean recvClosed;

    private static class Channel {
        final int id;
        final Socket socket;
        boolean sentExit;
        boolean recvExit;

        Channel(int id, Socket socket) {
            this.id = id;
            this.socket = socket;
        }
    }

    public Tunnel(SystemConfig systemConfig) {
        this.systemConfig = systemConfig;
        reset();
    }

    public SystemConfig getSystemConfig() {
        return systemConfig;
    }

    /** The settings of the new use of a reused slot. */
    public void setSystemConfig(SystemConfig systemConfig) {
        this.systemConfig = systemConfig;
    }

    public int getTunnelType() {
        return tunnelType;
    }

    public boolean isFree() {
        return state == Common.TUNNEL_STATE_FREE;
    }

    /** Takes the slot for a new use. */
    public void reset() {
        state = Common.TUNNEL_STATE_USED;
        tunnelType = TUNNEL_TYPE_PINPON;
        connection = null;
        recvClosed = false;
    }

    /**
     * Connects to the relay server (legacy ports or HTTP tunnel, as the settings say), then starts
     * receiving and keeping the connection alive.
     */
    public int relayStart() {
        tunnelType = TUNNEL_TYPE_RELAY;
        final TunnelConnection conn = new RelayTunnelConnection(systemConfig);
        conn.init();
        if (conn.connect() != Common.SUCCESS) {
            Logers.d("relay connect failed for bid " + systemConfig.getMyBid());
            return Common.FAILURE;
        }
        synchronized (this) {
            connection = conn;
        }
        Thread recv = new Thread("tunnel-recv-" + systemConfig.getMyBid()) {
            @Override
            public void run() {
                receiveLoop(conn);
            }
        };
        recv.setDaemon(true);
        recv.start();
        keepAliveTimer = new Timer("tunnel-keepalive-" + systemConfig.getMyBid(), true);
        keepAliveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                TunnelData keepAlive = new TunnelData();
                keepAlive.genKeepAliveTunnelData();
                synchronized (sendLock) {
                    conn.keepAlive(systemConfig, keepAlive, KEEP_ALIVE_PERIOD);
                }
            }
        }, KEEP_ALIVE_PERIOD, KEEP_ALIVE_PERIOD);
        return Common.SUCCESS;
    }

    /** Opens (once) the local listener reaching dstPort on the device; its port, -1 on failure. */
    public synchronized int addDstPort(final int dstPort) {
        ServerSocket listener = listeners.get(dstPort);
        if (listener != null) {
            return listener.getLocalPort();
        }
        if (connection == null || recvClosed) {
            return Common.FAILURE;
        }
        try {
            final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName(TunnelWorker.RELAY_TUNNEL_CONN_IP));
            listeners.put(dstPort, server);
            Thread accept = new Thread("tunnel-accept-" + dstPort) {
                @Override
                public void run() {
                    acceptLoop(server, dstPort);
                }
            };
            accept.setDaemon(true);
            accept.start();
            return server.getLocalPort();
        } catch (IOException e) {
            Logers.d("no local listener for port " + dstPort + ": " + e.getMessage());
            return Common.FAILURE;
        }
    }

    /** The local port reaching dstPort on the device, -1 if none was added. */
    public synchronized int getPortMapping(int dstPort) {
        ServerSocket listener = listeners.get(dstPort);
        return listener == null ? Common.FAILURE : listener.getLocalPort();
    }

    /** True once the relay connection stopped receiving. */
    public boolean isRecvClosed() {
        return recvClosed;
    }

    /** No pin-pon (XStunt) session is ever started, so only a connection can be left to close. */
    public void pinPonStop() {
        closeConnection();
    }

    public void relayStop() {
        closeConnection();
    }

    public int closeTunnel() {
        closeConnection();
        state = Common.TUNNEL_STATE_FREE;
        return Common.SUCCESS;
    }

    private void closeConnection() {
        TunnelConnection conn;
        synchronized (this) {
            conn = connection;
            connection = null;
            for (ServerSocket listener : listeners.values()) {
                closeQuietly(listener);
            }
            listeners.clear();
            for (int i = 0; i < channels.length; i++) {
                if (channels[i] != null) {
                    closeQuietly(channels[i].socket);
                    channels[i] = null;
                }
            }
        }
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }
        if (conn != null) {
            conn.close();
        }
    }

    private void acceptLoop(ServerSocket server, int dstPort) {
        while (!server.isClosed()) {
            final Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                return;
            }
            final Channel channel = openChannel(socket);
            if (channel == null) {
                Logers.d("no free channel for port " + dstPort);
                closeQuietly(socket);
                continue;
            }
            byte[] port = ByteBuffer.allocate(4).putInt(dstPort).array();
            if (!sendFrame(channel.id, Common.CHANNEL_STATE_INIT, port, port.length)) {
                synchronized (this) {
                    channel.recvExit = true;
                }
                exitChannel(channel);
                continue;
            }
            Thread reader = new Thread("tunnel-channel-" + channel.id) {
                @Override
                public void run() {
                    readLoop(channel);
                }
            };
            reader.setDaemon(true);
            reader.start();
        }
    }

    private synchronized Channel openChannel(Socket socket) {
        for (int i = 0; i < channels.length; i++) {
            if (channels[i] == null) {
                channels[i] = new Channel(i, socket);
                return channels[i];
            }
        }
        return null;
    }

    /** Carries what the local side sends; at its end (or a failed send) the channel exits. */
    private void readLoop(Channel channel) {
        byte[] buf = new byte[TunnelData.MAX_PAYLOAD];
        try {
            InputStream in = channel.socket.getInputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                if (!sendFrame(channel.id, Common.CHANNEL_STATE_DATA, buf, n)) {
                    break;
                }
            }
        } catch (IOException e) {
            // the local side or the tunnel went away
        }
        exitChannel(channel);
    }

    /** Sends this side's EXIT once; frees the channel when the device's EXIT came too. */
    private void exitChannel(Channel channel) {
        synchronized (this) {
            if (channel.sentExit || channels[channel.id] != channel) {
                return;
            }
            channel.sentExit = true;
        }
        sendFrame(channel.id, Common.CHANNEL_STATE_EXIT, new byte[0], 0);
        closeQuietly(channel.socket);
        synchronized (this) {
            if (channel.recvExit && channels[channel.id] == channel) {
                channels[channel.id] = null;
            }
        }
    }

    private boolean sendFrame(int channel, long channelState, byte[] payload, int length) {
        TunnelConnection conn;
        synchronized (this) {
            conn = connection;
        }
        if (conn == null) {
            return false;
        }
        TunnelData frame = new TunnelData();
        frame.genChannelTunnelData(channel, channelState, payload, length);
        synchronized (sendLock) {
            return conn.send(frame) == 0;
        }
    }

    private void receiveLoop(TunnelConnection conn) {
        TunnelData frame = new TunnelData();
        int ret;
        while ((ret = conn.recv(frame, RECV_TIMEOUT)) >= 0) {
            if (ret > 0 && frame.getCookie() == TunnelData.DATA_COOKIE) {
                dispatch(frame);
            }
            frame.reset();
        }
        Logers.d("relay tunnel " + systemConfig.getMyBid() + " stopped receiving");
        synchronized (this) {
            if (connection != conn) {
                return;
            }
            recvClosed = true;
            for (int i = 0; i < channels.length; i++) {
                if (channels[i] != null) {
                    closeQuietly(channels[i].socket);
                    channels[i] = null;
                }
            }
        }
    }

    private void dispatch(TunnelData frame) {
        int id = frame.getChannel();
        Channel channel;
        synchronized (this) {
            channel = (id >= 0 && id < channels.length) ? channels[id] : null;
        }
        if (channel == null || channel.recvExit) {
            return;
        }
        if (frame.getChannelState() == Common.CHANNEL_STATE_DATA) {
            try {
                channel.socket.getOutputStream().write(frame.getDataBuffer().array(),
                        frame.getPayloadOffset(), frame.getPayloadLength());
            } catch (IOException e) {
                closeQuietly(channel.socket);
            }
        } else if (frame.getChannelState() == Common.CHANNEL_STATE_EXIT) {
            synchronized (this) {
                channel.recvExit = true;
                if (channel.sentExit && channels[id] == channel) {
                    channels[id] = null;
                }
            }
            closeQuietly(channel.socket);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
