// Stand-in for the changed ksoap2 copy org.ksoap2x (not served): the text of a leaf element read
// from a response; toString gives that text.
package org.ksoap2x.serialization;

public class SoapPrimitive {
    private String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
