// Stand-in for the changed ksoap2 copy org.ksoap2x (not served): the HTTPS connection of a SOAP
// call, using the socket factory it is given.
package org.ksoap2x.transport;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpsServiceConnectionSE extends ServiceConnectionSE {
    private SSLSocketFactory sslSocketFactory;

    HttpsServiceConnectionSE(URL url, int timeout) {
        super(url, timeout);
    }

    public void setSSLSocketFactory(SSLSocketFactory factory) {
        sslSocketFactory = factory;
    }

    @Override
    protected HttpURLConnection openConnection() throws IOException {
        HttpURLConnection connection = super.openConnection();
        if (sslSocketFactory != null && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
        }
        return connection;
    }
}
