// Stand-in for the changed ksoap2 copy org.ksoap2x (not served): one HTTP header, used both for the
// extra headers a SOAP call sends and for the response headers it hands back.
package org.ksoap2x;

public class HeaderProperty {
    private String key;
    private String value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
