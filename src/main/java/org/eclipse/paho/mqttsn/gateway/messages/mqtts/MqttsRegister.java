package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

import java.nio.charset.StandardCharsets;

/**
 * REGISTER from a client: topic id (0 from a client), message id and the topic name.
 */
public class MqttsRegister extends MqttsMessage {

    private final int msgId;
    private final String topicName;

    public MqttsRegister(byte[] data) {
        super(data);
        msgId = readShort(data, body() + 2);
        topicName = new String(rest(data, body() + 4), StandardCharsets.UTF_8);
    }

    public int getMsgId() {
        return msgId;
    }

    public String getTopicName() {
        return topicName;
    }
}
