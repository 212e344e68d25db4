/*
 * Represents an MQTT-SN WILLTOPIC message. The byte-array constructor decodes the QoS, the retain
 * flag and the UTF-8 will topic from a received frame. The setters and toBytes build an outgoing
 * frame from a one-byte length, the type, a flags byte and the topic.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class MqttsWillTopic extends MqttsMessage {

    private int qos;
    private boolean retain = false;
    private String willTopic = "";

    public MqttsWillTopic() {
        super();
        msgType = MqttsInterface.WILLTOPIC;
    }

    public MqttsWillTopic(byte[] data) {
        super(data);
        msgType = MqttsInterface.WILLTOPIC;

        // Flags and topic are read only when at least one topic byte follows the flags byte;
        // otherwise qos 0, retain false and an empty topic remain.
        if (messageLength > extraLengthSz + 3) {
            // Bits 0x60 of the flags byte hold the QoS and bit 0x10 the retain flag, so flags 0x30
            // decode to qos 1 with retain true.
            qos = ((data[extraLengthSz + 2] & 0x60) >> 5);
            retain = ((data[extraLengthSz + 2] & 0x10) >> 4 != 0);
            try {
                willTopic = new String(data, extraLengthSz + 3, messageLength - extraLengthSz - 3, "UTF-8");
            } catch (UnsupportedEncodingException u) {
                u.printStackTrace();
            }
        }
    }

    public int getQos() {
        return qos;
    }

    public String getWillTopic() {
        return willTopic;
    }

    public boolean isRetain() {
        return retain;
    }

    public void setQos(int qos) {
        this.qos = qos;
    }

    public void setRetain(boolean retain) {
        this.retain = retain;
    }

    public void setWillTopic(String willTopic) {
        this.willTopic = willTopic;
    }

    @Override
    public byte[] toBytes() {
        byte[] data;
        byte[] topicBytes = willTopic.getBytes(StandardCharsets.UTF_8);
        // Three header bytes (length, type, flags) come before the topic, and the single length
        // byte caps the frame at 255 octets, so topics of up to 252 UTF-8 bytes fit.
        int mSize = 3 + topicBytes.length;

        if (mSize <= 255) {
            int flags = 0;
            // QoS -1 sets both QoS bits (0x60); any value outside -1 to 2 is rejected.
            if (qos == -1) flags = 0x00 | 0x60;
            else if (this.qos == 0) flags = 0x00 | 0x00;
            else if (this.qos == 1) flags = 0x00 | 0x20;
            else if (this.qos == 2) flags = 0x00 | 0x40;
            else throw (new IllegalArgumentException("Unknown QoS value: " + qos));
            flags = flags | (this.retain ? 0x10 : 0x00);

                data = new byte[mSize];
                data[0] = (byte) (mSize);
                data[1] = (byte) msgType;
                data[2] = (byte) flags;
                System.arraycopy(topicBytes, 0, data, 3, topicBytes.length);
        } else {
            //mqttsn length is limited to 255 octets
            throw new IllegalArgumentException(
                    "MqttsWillTopic too long " + mSize);

        }

        return data;
    }
}
