/*
 * Raised when a signalling answer decodes to null or empty text.
 */
package com.drarano.mydlink.exception;

public class ResponseIsEmptyException extends Exception {
}
