// Stand-in for the changed ksoap2 copy org.ksoap2x (not served): an element with named children,
// kept in order. Requests are built from it and response elements that hold other elements are
// read into it.
package org.ksoap2x.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    private String namespace;
    private String name;
    private List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject() {
    }

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo pi = new PropertyInfo();
        pi.name = name;
        pi.type = value instanceof SoapObject ? PropertyInfo.OBJECT_CLASS
                : value == null ? null : value.getClass();
        pi.value = value;
        return addProperty(pi);
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }

    /**
     * Replaces the first child of the same name, or appends when there is none.
     */
    public SoapObject addOrSetProperty(PropertyInfo propertyInfo) {
        int index = propertyIndex(propertyInfo.name);
        if (index >= 0) {
            properties.set(index, propertyInfo);
        } else {
            properties.add(propertyInfo);
        }
        return this;
    }

    /**
     * The index of the first child called name, or -1.
     */
    public int propertyIndex(String name) {
        for (int i = 0; i < properties.size(); i++) {
            String n = properties.get(i).name;
            if (n == null ? name == null : n.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasProperty(String name) {
        return propertyIndex(name) >= 0;
    }

    /**
     * The value of the first child called name; a missing child throws.
     */
    public Object getProperty(String name) {
        int index = propertyIndex(name);
        if (index < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        return properties.get(index).value;
    }

    public Object getProperty(int index) {
        return properties.get(index).value;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    /**
     * Copies name, type and value of the child at index into propertyInfo.
     */
    public void getPropertyInfo(int index, PropertyInfo propertyInfo) {
        PropertyInfo p = properties.get(index);
        propertyInfo.name = p.name;
        propertyInfo.type = p.type;
        propertyInfo.value = p.value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name == null ? "" : name).append("{");
        for (PropertyInfo p : properties) {
            sb.append(p.name).append("=").append(p.value).append("; ");
        }
        return sb.append("}").toString();
    }
}
