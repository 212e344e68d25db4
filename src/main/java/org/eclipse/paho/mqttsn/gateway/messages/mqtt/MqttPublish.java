package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * PUBLISH: topic name, message id (QoS 1 and 2 only) and payload.
 */
public class MqttPublish extends MqttMessage {

    private String topicName;
    private boolean dup;
    private int qos;
    private boolean retain;
    private byte[] payload = new byte[0];

    public MqttPublish() {
        super(MQTT_PUBLISH);
    }

    public MqttPublish(byte[] frame) {
        super(MQTT_PUBLISH);
        dup = (frame[0] & 0x08) != 0;
        qos = (frame[0] >> 1) & 0x03;
        retain = (frame[0] & 0x01) != 0;
        int pos = bodyOffset(frame);
        int len = readShort(frame, pos);
        topicName = new String(frame, pos + 2, len, StandardCharsets.UTF_8);
        pos += 2 + len;
        if (qos > 0) {
            msgId = readShort(frame, pos);
            pos += 2;
        }
        payload = new byte[frame.length - pos];
        System.arraycopy(frame, pos, payload, 0, payload.length);
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public void setDup(boolean dup) {
        this.dup = dup;
    }

    public int getQos() {
        return qos;
    }

    public void setQos(int qos) {
        this.qos = qos;
    }

    public void setRetain(boolean retain) {
        this.retain = retain;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeString(out, topicName);
        if (qos > 0) {
            writeShort(out, msgId);
        }
        out.write(payload, 0, payload.length);
        int first = (MQTT_PUBLISH << 4) | (dup ? 0x08 : 0) | ((qos & 0x03) << 1) | (retain ? 0x01 : 0);
        return frame(first, out.toByteArray());
    }
}
