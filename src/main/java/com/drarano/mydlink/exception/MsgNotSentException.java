/*
 * Signals a msg_not_sent answer from the signalling server to a relay request.
 */
package com.drarano.mydlink.exception;

public class MsgNotSentException extends Exception {
}
