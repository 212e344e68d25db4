package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;

/**
 * SUBSCRIBE: flags, message id, then a topic name or topic id.
 */
public class MqttsSubscribe extends MqttsMessage {

    public MqttsSubscribe(byte[] data) throws MqttsException {
        super(data);
        if (messageLength < body() + 4) {
            throw new MqttsException("No topic in SUBSCRIBE.");
        }
    }
}
