package com.drarano.mydlink.controller;

import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.tunnel.Tunnel;
import com.drarano.mydlink.tunnel.TunnelManager;
import com.drarano.mydlink.util.Common;
import com.drarano.mydlink.util.RelayPort;
import com.drarano.mydlink.util.SystemConfig;

/**
 * The tunnel service agent of one TunnelWorker: checks the relay servers, starts and stops the
 * relay tunnels (kept by bid in a TunnelManager) and maps device ports to local ports.
 */
public class TsaController {

    private final TunnelManager mTunnelManager = new TunnelManager();

    /** Health of the XStunt and relay servers: 0 when usable, else a Common.SERVER_STATE_* code. */
    public int tsa_input(String xStuntIp1, String xStuntIp2, String relayIp, RelayPort relayPort) {
        return mTunnelManager.serverHealth(xStuntIp1, xStuntIp2, relayIp, relayPort);
    }

    /** 0 when the relay tunnel for systemConfig is up, else a negative code. */
    public int tsa_client_connect(SystemConfig systemConfig, int cap, Device device) {
        Tunnel tunnel = mTunnelManager.allocTunnel(systemConfig);
        if (tunnel == null) {
            return Common.ERR_TUNNEL_FULL;
        }
        // a reused slot still holds the settings of its last use
        tunnel.setSystemConfig(systemConfig);
        return tunnel.relayStart();
    }

    public int tsa_stop(String bid) {
        return mTunnelManager.closeTunnel(bid);
    }

    public void tsa_terminate() {
        mTunnelManager.closeAll();
    }

    /** -1 when the tunnel of bid is gone or no longer receives, else 0. */
    public int isTunnelRecvClose(String bid) {
        Tunnel tunnel = mTunnelManager.getTunnel(bid);
        return (tunnel == null || tunnel.isRecvClosed()) ? Common.FAILURE : Common.SUCCESS;
    }

    /** "state,port": the local port that reaches the device's HTTP port (deviceInfo[0]), -1 if none. */
    public String tsa_get_result(String bid, String[] deviceInfo) {
        int port = tsa_add_dst_port(bid, Integer.parseInt(deviceInfo[0]),
                TunnelWorker.TunnelServcType.TUNNEL_SERVC_TYPE_HTTP);
        return (port < 0 ? Common.FAILURE : Common.SUCCESS) + "," + port;
    }

    /** Opens a local port that reaches dstPort on the device through the tunnel of bid; -1 if none. */
    public int tsa_add_dst_port(String bid, int dstPort, int servcType) {
        Tunnel tunnel = mTunnelManager.getTunnel(bid);
        return tunnel == null ? Common.FAILURE : tunnel.addDstPort(dstPort);
    }

    /** The local port that reaches dstPort through the tunnel of bid, -1 if there is none. */
    public int tsa_get_port_mapping(String bid, int dstPort) {
        Tunnel tunnel = mTunnelManager.getTunnel(bid);
        return tunnel == null ? Common.FAILURE : tunnel.getPortMapping(dstPort);
    }
}
