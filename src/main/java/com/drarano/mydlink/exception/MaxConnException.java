/*
 * Signals a max_conn answer from the signalling server to a relay request.
 */
package com.drarano.mydlink.exception;

public class MaxConnException extends Exception {
}
