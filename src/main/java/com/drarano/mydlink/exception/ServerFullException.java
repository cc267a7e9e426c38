/*
 * Signals a server_full answer from the signalling server to a relay request.
 */
package com.drarano.mydlink.exception;

public class ServerFullException extends Exception {
}
