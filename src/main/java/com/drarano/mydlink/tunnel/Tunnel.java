package com.drarano.mydlink.tunnel;

import com.drarano.mydlink.util.Common;
import com.drarano.mydlink.util.Logers;
import com.drarano.mydlink.util.SystemConfig;

/**
 * One tunnel slot of the TunnelManager: its settings, whether it is in use, its type (0 pin-pon,
 * 1 relay) and the connection carrying it.
 */
public class Tunnel {

    private static final int TUNNEL_TYPE_PINPON = 0;
    private static final int TUNNEL_TYPE_RELAY = 1;

    private SystemConfig systemConfig;
    private int state;
    private int tunnelType;
    private TunnelConnection connection;

    public Tunnel(SystemConfig systemConfig) {
        this.systemConfig = systemConfig;
        reset();
    }

    public SystemConfig getSystemConfig() {
        return systemConfig;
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
    }

    /**
     * Connects to the relay server (legacy ports or HTTP tunnel, as the settings say).
     * Carrying local connections over the relay's data channel is not written yet, so a relay
     * connection that comes up cannot be used: this returns Common.FAILURE either way and the
     * caller stops the tunnel.
     */
    public int relayStart() {
        tunnelType = TUNNEL_TYPE_RELAY;
        connection = new RelayTunnelConnection(systemConfig);
        connection.init();
        if (connection.connect() != Common.SUCCESS) {
            Logers.d("relay connect failed for bid " + systemConfig.getMyBid());
            return Common.FAILURE;
        }
        Logers.d("relay connected, but forwarding over relay channels is not available");
        return Common.FAILURE;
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
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}
