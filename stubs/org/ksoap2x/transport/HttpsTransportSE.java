// Stand-in for the changed ksoap2 copy org.ksoap2x (not served): the SOAP transport for https URLs.
package org.ksoap2x.transport;

import java.io.IOException;
import java.net.URL;

public class HttpsTransportSE extends HttpTransportSE {

    public HttpsTransportSE(URL url, int timeout) {
        super(url.toString(), timeout);
    }

    @Override
    protected ServiceConnectionSE newServiceConnection() throws IOException {
        return new HttpsServiceConnectionSE(new URL(url), timeout);
    }
}
