package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

import java.nio.charset.StandardCharsets;

/**
 * PUBLISH from a client: flags, topic id (or a two-character short topic name), message id and
 * data. QoS bits 11 stand for QoS -1; flag 0x10 is retain.
 */
public class MqttsPublish extends MqttsMessage {

    private final int qos;
    private final boolean retain;
    private final int topicIdType;
    private final int topicId;
    private final String shortTopicName;
    private final int msgId;
    private final byte[] data;

    public MqttsPublish(byte[] packet) {
        super(packet);
        int flags = packet[body()];
        int q = (flags & 0x60) >> 5;
        qos = q == 3 ? -1 : q;
        retain = (flags & 0x10) != 0;
        topicIdType = flags & 0x03;
        topicId = readShort(packet, body() + 1);
        shortTopicName = new String(packet, body() + 1, 2, StandardCharsets.UTF_8);
        msgId = readShort(packet, body() + 3);
        data = rest(packet, body() + 5);
    }

    public int getQos() {
        return qos;
    }

    public boolean isRetain() {
        return retain;
    }

    public int getTopicIdType() {
        return topicIdType;
    }

    public int getTopicId() {
        return topicId;
    }

    public String getShortTopicName() {
        return shortTopicName;
    }

    public int getMsgId() {
        return msgId;
    }

    public byte[] getData() {
        return data;
    }
}
