package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

import java.io.ByteArrayOutputStream;

/**
 * SUBSCRIBE to one topic at the requested QoS.
 */
public class MqttSubscribe extends MqttMessage {

    private String topicName;
    private int requestedQoS;

    public MqttSubscribe() {
        super(MQTT_SUBSCRIBE);
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public void setRequestedQoS(int requestedQoS) {
        this.requestedQoS = requestedQoS;
    }

    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeShort(out, msgId);
        writeString(out, topicName);
        out.write(requestedQoS);
        return frame((MQTT_SUBSCRIBE << 4) | 0x02, out.toByteArray());
    }
}
