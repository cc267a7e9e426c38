package com.obnonor.lib.client.provider;

import org.json.JSONObject;

/**
 * A browsable file source. Every operation is asynchronous; its outcome goes to the listener.
 */
public interface SixProviderInterface {
    void connect();

    void disconnect();

    void printWorkingDirectory();

    void changeDirectory(String directory);

    void parentDirectory();

    void list(boolean refresh);

    void setListener(SixProviderListener listener);

    JSONObject getInfo();

    void setInfo(JSONObject info);

    boolean rootDirectory();
}
