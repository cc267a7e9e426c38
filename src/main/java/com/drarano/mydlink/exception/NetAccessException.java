/*
 * Raised when a signalling request gets no connection or an I/O error; its message names the site.
 */
package com.drarano.mydlink.exception;

public class NetAccessException extends Exception {

    public NetAccessException(String message) {
        super(message);
    }
}
