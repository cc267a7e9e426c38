/*
 * Extends PropertyInfo so that a name, the SOAP type mapped from an MDProperty.Type and an
 * optional value are set in one constructor call, as the login code does when building request
 * parameters.
 */
package com.obnonor.dch.hnap;

import com.obnonor.dch.device.MDProperty.Type;

import org.ksoap2x.serialization.PropertyInfo;

public class MDHnapProperty extends PropertyInfo {

    private static final long serialVersionUID = 8766573028011513462L;

    public MDHnapProperty(String name, Type intence) {
        setName(name);
        setType(intence.getSoapType());
    }

    public MDHnapProperty(String name, Type intence, Object value) {
        setName(name);
        setType(intence.getSoapType());
        setValue(value);
    }
}
