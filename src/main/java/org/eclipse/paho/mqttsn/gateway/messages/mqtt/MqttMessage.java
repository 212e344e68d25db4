package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An MQTT 3.1/3.1.1 control packet exchanged with the broker. Received packets are built from the
 * whole frame (fixed header, remaining length, body); toBytes() gives the frame to send.
 */
public abstract class MqttMessage {

    public static final int MQTT_CONNECT = 1;
    public static final int MQTT_CONNACK = 2;
    public static final int MQTT_PUBLISH = 3;
    public static final int MQTT_PUBACK = 4;
    public static final int MQTT_PUBREC = 5;
    public static final int MQTT_PUBREL = 6;
    public static final int MQTT_PUBCOMP = 7;
    public static final int MQTT_SUBSCRIBE = 8;
    public static final int MQTT_SUBACK = 9;
    public static final int MQTT_UNSUBSCRIBE = 10;
    public static final int MQTT_UNSUBACK = 11;
    public static final int MQTT_PINGREQ = 12;
    public static final int MQTT_PINGRESP = 13;
    public static final int MQTT_DISCONNECT = 14;

    protected int msgType;
    protected int msgId;

    protected MqttMessage(int msgType) {
        this.msgType = msgType;
    }

    /**
     * Reads the message id that starts the body of a received frame, e.g. PUBACK or SUBACK.
     */
    protected MqttMessage(int msgType, byte[] frame) {
        this(msgType);
        msgId = readShort(frame, bodyOffset(frame));
    }

    public int getMsgType() {
        return msgType;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public abstract byte[] toBytes();

    /**
     * Frame of a packet whose body is just the message id (PUBACK, PUBREC, PUBREL, PUBCOMP).
     */
    protected byte[] msgIdFrame(int flags) {
        return frame((msgType << 4) | flags, new byte[]{(byte) (msgId >> 8), (byte) msgId});
    }

    /**
     * Index of the body in a frame: one header byte plus 1..4 remaining length bytes.
     */
    protected static int bodyOffset(byte[] frame) {
        int i = 1;
        while ((frame[i] & 0x80) != 0) {
            i++;
        }
        return i + 1;
    }

    protected static int readShort(byte[] data, int pos) {
        return ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
    }

    protected static byte[] frame(int firstByte, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(body.length + 5);
        out.write(firstByte);
        int len = body.length;
        do {
            int digit = len % 128;
            len = len / 128;
            out.write(len > 0 ? digit | 0x80 : digit);
        } while (len > 0);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    protected static void writeShort(ByteArrayOutputStream out, int value) {
        out.write((value >> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    protected static void writeBytes(ByteArrayOutputStream out, byte[] value) {
        writeShort(out, value.length);
        out.write(value, 0, value.length);
    }

    protected static void writeString(ByteArrayOutputStream out, String value) {
        writeBytes(out, value.getBytes(StandardCharsets.UTF_8));
    }
}
