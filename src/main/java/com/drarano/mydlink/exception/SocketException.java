/*
 * A checked exception raised in place of a socket timeout during a signalling request.
 */
package com.drarano.mydlink.exception;

public class SocketException extends Exception {
}
