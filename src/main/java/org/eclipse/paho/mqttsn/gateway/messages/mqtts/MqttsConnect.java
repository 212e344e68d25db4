package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

import java.nio.charset.StandardCharsets;

/**
 * CONNECT: flags (will, clean session), protocol id, keep alive duration and client id.
 */
public class MqttsConnect extends MqttsMessage {

    private final boolean will;
    private final boolean cleanSession;
    private final int duration;
    private final String clientId;

    public MqttsConnect(byte[] data) {
        super(data);
        int flags = data[body()];
        will = (flags & 0x08) != 0;
        cleanSession = (flags & 0x04) != 0;
        duration = readShort(data, body() + 2);
        clientId = new String(rest(data, body() + 4), StandardCharsets.UTF_8);
    }

    public boolean isWill() {
        return will;
    }

    public boolean isCleanSession() {
        return cleanSession;
    }

    public int getDuration() {
        return duration;
    }

    public String getClientId() {
        return clientId;
    }
}
