package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

import java.nio.charset.StandardCharsets;

/**
 * ADVERTISE: the gateway's id and the seconds until its next advertisement. The id is carried as
 * its text bytes before the two duration bytes.
 */
public class MqttsAdvertise extends MqttsMessage {

    private String gwId = "";
    private int duration;

    public MqttsAdvertise() {
        msgType = MqttsInterface.ADVERTISE;
    }

    public MqttsAdvertise(byte[] data) {
        super(data);
        gwId = new String(rest(data, body()), 0, messageLength - body() - 2, StandardCharsets.UTF_8);
        duration = readShort(data, messageLength - 2);
    }

    public void setGwId(String gwId) {
        this.gwId = gwId;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public byte[] toBytes() {
        byte[] id = gwId.getBytes(StandardCharsets.UTF_8);
        byte[] b = new byte[id.length + 2];
        System.arraycopy(id, 0, b, 0, id.length);
        b[id.length] = (byte) (duration >> 8);
        b[id.length + 1] = (byte) duration;
        return frame(b);
    }
}
