/*
 * Thrown when the signalling server answers device_not_ready to a relay request.
 */
package com.drarano.mydlink.exception;

public class DeviceNotReadyException extends Exception {
}
