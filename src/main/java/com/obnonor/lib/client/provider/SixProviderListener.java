package com.obnonor.lib.client.provider;

import org.json.JSONObject;

public interface SixProviderListener {
    void onConnected();

    void onDisconnected();

    void onChangeDirectory(String directory);

    /**
     * One page of the listing; end is true on the last page.
     */
    void onList(JSONObject list, boolean end);

    void onError(String message);
}
