package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/**
 * Message ids for the packets the gateway sends to the broker, 1..65535 and then round again.
 */
public class MqttMessageId {

    private static int lastId = 0;

    public static synchronized int getMsgId() {
        lastId = lastId % 65535 + 1;
        return lastId;
    }
}
