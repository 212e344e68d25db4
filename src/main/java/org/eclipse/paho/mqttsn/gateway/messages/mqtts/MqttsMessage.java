package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/**
 * An MQTT-SN packet: a Length field (one byte, or 0x01 and two more bytes), the MsgType byte and
 * the body. A packet built from received bytes keeps them, and toBytes() gives them back.
 */
public class MqttsMessage {

    public int messageLength;
    public int extraLengthSz;
    protected int msgType;
    private byte[] data;

    public MqttsMessage() {
    }

    public MqttsMessage(byte[] data) {
        this.data = data;
        if (data[0] == 0x01) {
            extraLengthSz = 2;
            messageLength = readShort(data, 1);
        } else {
            messageLength = data[0] & 0xFF;
        }
        msgType = data[1 + extraLengthSz] & 0xFF;
    }

    public int getMsgType() {
        return msgType;
    }

    public byte[] toBytes() {
        return data != null ? data : frame(new byte[0]);
    }

    /**
     * Index of the first byte after MsgType.
     */
    protected int body() {
        return extraLengthSz + 2;
    }

    protected byte[] frame(byte[] body) {
        int len = body.length + 2;
        int head = len > 255 ? 4 : 2;
        byte[] out = new byte[body.length + head];
        if (head == 4) {
            out[0] = 0x01;
            out[1] = (byte) ((len + 2) >> 8);
            out[2] = (byte) (len + 2);
        } else {
            out[0] = (byte) len;
        }
        out[head - 1] = (byte) msgType;
        System.arraycopy(body, 0, out, head, body.length);
        return out;
    }

    protected static int readShort(byte[] data, int pos) {
        return ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
    }

    /**
     * The bytes from pos to the end of the message.
     */
    protected byte[] rest(byte[] data, int pos) {
        int end = Math.min(messageLength, data.length);
        byte[] out = new byte[Math.max(0, end - pos)];
        System.arraycopy(data, pos, out, 0, out.length);
        return out;
    }
}
