/*
 * Checked exception for property failures; its four constructors pass the message and cause
 * straight to Exception.
 */
package com.obnonor.dch.device;

public class MDPropertyException extends Exception {

    public MDPropertyException() {
        super();
    }

    public MDPropertyException(String detailMessage) {
        super(detailMessage);
    }

    public MDPropertyException(Throwable throwable) {
        super(throwable);
    }

    public MDPropertyException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
