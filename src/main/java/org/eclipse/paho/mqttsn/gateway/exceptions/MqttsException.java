package org.eclipse.paho.mqttsn.gateway.exceptions;

/**
 * Error raised by the gateway's broker and client links and by message parsing.
 */
public class MqttsException extends Exception {

    private static final long serialVersionUID = 1L;

    public MqttsException(String message) {
        super(message);
    }
}
