package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/**
 * DISCONNECT, from a client (with an optional sleep duration) or to it.
 */
public class MqttsDisconnect extends MqttsMessage {

    public MqttsDisconnect() {
        msgType = MqttsInterface.DISCONNECT;
    }

    public MqttsDisconnect(byte[] data) {
        super(data);
    }
}
