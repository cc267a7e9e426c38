// Stand-in for the changed ksoap2 copy org.ksoap2x (not served): opens the HTTP connection a SOAP
// call is posted on. User info in the URL ("user:password@host") is sent as Basic authorization.
package org.ksoap2x.transport;

import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ServiceConnectionSE {
    protected final URL url;
    protected final int timeout;

    ServiceConnectionSE(URL url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    protected HttpURLConnection openConnection() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setUseCaches(false);
        String userInfo = url.getUserInfo();
        if (userInfo != null) {
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                    userInfo.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }
        return connection;
    }
}
