/*
 * Thrown when relay parameters are fewer than five or lack a dotted relay IP.
 */
package com.drarano.mydlink.exception;

public class InvalidRelayIpException extends Exception {
}
