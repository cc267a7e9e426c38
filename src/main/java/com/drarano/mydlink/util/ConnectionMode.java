package com.drarano.mydlink.util;

/** The ways a relay tunnel is tried: legacy relay on ports 443/80 or 2047/2048, or the HTTP tunnel. */
public enum ConnectionMode {
    Legacy20472048,
    HttpTunnel,
    Legacy44380
}
