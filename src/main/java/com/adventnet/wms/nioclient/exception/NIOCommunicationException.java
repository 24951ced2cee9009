/*
 * Checked exception that carries only a message string.
 */
package com.adventnet.wms.nioclient.exception;

public class NIOCommunicationException extends Exception {

    public NIOCommunicationException(String message) {
        super(message);
    }
}
