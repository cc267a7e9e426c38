// Stand-in for the changed ksoap2 copy org.ksoap2x (not served): a SOAP Fault read from a response
// body; the envelope's bodyIn holds it in place of the answer object.
package org.ksoap2x;

import java.io.IOException;

public class SoapFault extends IOException {
    private static final long serialVersionUID = 1L;

    public String faultcode;
    public String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
