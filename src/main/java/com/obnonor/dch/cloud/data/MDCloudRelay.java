package com.obnonor.dch.cloud.data;

/**
 * The live-update relay for this phone: its mobile id, the relay server URL and the hash that
 * authorizes the connection.
 */
public class MDCloudRelay {
    public String mid;
    public String relay_server;
    public String relay_hash;
}
