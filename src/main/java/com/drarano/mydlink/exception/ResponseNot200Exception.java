/*
 * Raised when the signalling server answers with an HTTP status other than 200.
 */
package com.drarano.mydlink.exception;

public class ResponseNot200Exception extends Exception {
}
