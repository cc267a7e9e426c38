// Stand-in for the changed ksoap2 copy org.ksoap2x (not served): an HTTP answer whose status is
// neither 200 nor a SOAP fault's 500.
package org.ksoap2x.transport;

import java.io.IOException;

public class HttpResponseException extends IOException {
    private static final long serialVersionUID = 1L;

    public HttpResponseException(String message) {
        super(message);
    }
}
