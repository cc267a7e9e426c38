package com.drarano.mydlink.util;

/**
 * The relay server's control (login) and data (sync) ports, and the local port the relay tunnel
 * got ("-1" while there is none).
 */
public class RelayPort {

    private int ctrlPort;
    private int dataPort;
    private String relayport = "-1";

    public RelayPort(int ctrlPort, int dataPort) {
        this.ctrlPort = ctrlPort;
        this.dataPort = dataPort;
    }

    public int getCtrlPort() {
        return ctrlPort;
    }

    public int getDataPort() {
        return dataPort;
    }

    public String getRelayport() {
        return relayport;
    }

    public void setRelayport(String relayport) {
        this.relayport = relayport;
    }
}
