// Stand-in for the changed ksoap2 copy org.ksoap2x (not served): writes the SOAP envelope around
// the outgoing SoapObject as XML and reads the answer's Body into SoapObject / SoapPrimitive
// values (elements holding elements become SoapObject, leaf text SoapPrimitive) or a SoapFault.
package org.ksoap2x.serialization;

import java.io.IOException;
import java.io.InputStream;

import org.ksoap2x.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapSerializationEnvelope {
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** 110 for SOAP 1.1, 120 for SOAP 1.2. */
    public int version;
    private String env;
    private String enc;

    public String envPrefix = "v";
    public String encPrefix = "c";
    public String xsdPrefix = "d";
    public String xsiPrefix = "i";

    /** No xsi:type attributes on the elements written. */
    public boolean implicitTypes;
    /** The body object's namespace becomes the default one its children inherit. */
    public boolean dotNet;
    public boolean skipNullProperties;
    public boolean skipHeader;
    /** Written inside the Header element unless skipHeader is set. */
    public SoapObject headerOut;

    public Object bodyOut;
    public Object bodyIn;

    private boolean addAdornments = true;

    public SoapSerializationEnvelope(int version) {
        this.version = version;
        if (version == 120) {
            env = "http://www.w3.org/2003/05/soap-envelope";
            enc = "http://www.w3.org/2003/05/soap-encoding";
        } else {
            env = "http://schemas.xmlsoap.org/soap/envelope/";
            enc = "http://schemas.xmlsoap.org/soap/encoding/";
        }
    }

    /**
     * With adornments the body element carries the SOAP encodingStyle attribute.
     */
    public void setAddAdornments(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    /**
     * Appends the whole envelope to sb.
     */
    public void write(StringBuilder sb) {
        sb.append('<').append(envPrefix).append(":Envelope");
        sb.append(" xmlns:").append(xsiPrefix).append("=\"").append(XSI).append('"');
        sb.append(" xmlns:").append(xsdPrefix).append("=\"").append(XSD).append('"');
        if (addAdornments) {
            sb.append(" xmlns:").append(encPrefix).append("=\"").append(enc).append('"');
        }
        sb.append(" xmlns:").append(envPrefix).append("=\"").append(env).append("\">");
        if (!skipHeader) {
            sb.append('<').append(envPrefix).append(":Header>");
            if (headerOut != null) {
                writeChildren(sb, headerOut);
            }
            sb.append("</").append(envPrefix).append(":Header>");
        }
        sb.append('<').append(envPrefix).append(":Body>");
        if (bodyOut instanceof SoapObject) {
            writeBody(sb, (SoapObject) bodyOut);
        }
        sb.append("</").append(envPrefix).append(":Body>");
        sb.append("</").append(envPrefix).append(":Envelope>");
    }

    private void writeBody(StringBuilder sb, SoapObject body) {
        String ns = body.getNamespace();
        boolean hasNs = ns != null && ns.length() > 0;
        String tag = (hasNs && !dotNet) ? "n0:" + body.getName() : body.getName();
        sb.append('<').append(tag);
        if (hasNs) {
            sb.append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(ns)).append('"');
        }
        if (addAdornments) {
            sb.append(' ').append(envPrefix).append(":encodingStyle=\"").append(enc).append('"');
        }
        sb.append('>');
        writeChildren(sb, body);
        sb.append("</").append(tag).append('>');
    }

    private void writeChildren(StringBuilder sb, SoapObject object) {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            PropertyInfo pi = new PropertyInfo();
            object.getPropertyInfo(i, pi);
            writeProperty(sb, pi);
        }
    }

    private void writeProperty(StringBuilder sb, PropertyInfo pi) {
        Object value = pi.value;
        if (value == null && skipNullProperties) {
            return;
        }
        String name = pi.name;
        if (name == null && value instanceof SoapObject) {
            name = ((SoapObject) value).getName();
        }
        if (name == null) {
            name = "item";
        }
        sb.append('<').append(name);
        if (value instanceof SoapObject) {
            // A nested object with its own namespace declares it; an empty one inherits
            String ns = ((SoapObject) value).getNamespace();
            if (ns != null && ns.length() > 0) {
                sb.append(" xmlns=\"").append(escape(ns)).append('"');
            }
            sb.append('>');
            writeChildren(sb, (SoapObject) value);
        } else if (value == null) {
            sb.append(' ').append(xsiPrefix).append(":nil=\"true\">");
        } else {
            String xsdType = xsdType(pi.type);
            if (!implicitTypes && xsdType != null) {
                sb.append(' ').append(xsiPrefix).append(":type=\"").append(xsdPrefix).append(':')
                        .append(xsdType).append('"');
            }
            sb.append('>').append(escape(value.toString()));
        }
        sb.append("</").append(name).append('>');
    }

    private static String xsdType(Object type) {
        if (type == PropertyInfo.STRING_CLASS) return "string";
        if (type == PropertyInfo.INTEGER_CLASS) return "int";
        if (type == PropertyInfo.LONG_CLASS) return "long";
        if (type == PropertyInfo.BOOLEAN_CLASS) return "boolean";
        return null;
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reads a response envelope. bodyIn becomes the first element inside Body as a SoapObject, or
     * a SoapFault when that element is a Fault.
     */
    public void parse(InputStream in, String encoding) throws IOException, XmlPullParserException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, encoding);
        bodyIn = null;

        boolean inBody = false;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                if (!inBody) {
                    inBody = "Body".equals(parser.getName());
                } else {
                    boolean fault = "Fault".equals(parser.getName());
                    SoapObject body = readObject(parser);
                    bodyIn = fault ? toFault(body) : body;
                    return;
                }
            }
            event = parser.next();
        }
    }

    private static SoapFault toFault(SoapObject fault) {
        String code = fault.hasProperty("faultcode") ? fault.getProperty("faultcode").toString() : null;
        String string = fault.hasProperty("faultstring") ? fault.getProperty("faultstring").toString() : null;
        return new SoapFault(code, string);
    }

    /**
     * The parser stands on a start tag; returns after its end tag.
     */
    private static SoapObject readObject(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
        readContent(parser, object);
        return object;
    }

    /**
     * Fills object with the children of the current element and returns the element's own text.
     */
    private static String readContent(XmlPullParser parser, SoapObject object)
            throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                String ns = parser.getNamespace();
                String name = parser.getName();
                SoapObject child = new SoapObject(ns, name);
                String childText = readContent(parser, child);
                if (child.getPropertyCount() > 0) {
                    object.addProperty(name, child);
                } else {
                    PropertyInfo pi = new PropertyInfo();
                    pi.name = name;
                    pi.type = PropertyInfo.STRING_CLASS;
                    pi.value = new SoapPrimitive(childText);
                    object.addProperty(pi);
                }
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
        }
        return text.toString();
    }
}
