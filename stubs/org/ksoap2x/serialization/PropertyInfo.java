// Stand-in for the changed ksoap2 copy org.ksoap2x (not served): the name, type and value of one
// child element of a SoapObject. The type constants say how the value is written.
package org.ksoap2x.serialization;

import java.io.Serializable;
import java.util.Vector;

public class PropertyInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final Class<?> OBJECT_CLASS = Object.class;
    public static final Class<?> STRING_CLASS = String.class;
    public static final Class<?> INTEGER_CLASS = Integer.class;
    public static final Class<?> LONG_CLASS = Long.class;
    public static final Class<?> BOOLEAN_CLASS = Boolean.class;
    public static final Class<?> VECTOR_CLASS = Vector.class;

    public String name;
    public Object type;
    public Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
