package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

import java.io.ByteArrayOutputStream;

/**
 * CONNECT: protocol name and version, flags, keep alive, then client id, will, user and password.
 */
public class MqttConnect extends MqttMessage {

    private String protocolName = "MQTT";
    private int protocolVersion = 4;
    private boolean willRetain;
    private int willQoS;
    private boolean will;
    private boolean cleanStart;
    private int keepAlive;
    private String clientId = "";
    private String willTopic;
    private byte[] willMessage;
    private boolean authUserName;
    private String userName;
    private boolean authPassword;
    private String password;

    public MqttConnect() {
        super(MQTT_CONNECT);
    }

    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setWillRetain(boolean willRetain) {
        this.willRetain = willRetain;
    }

    public void setWillQoS(int willQoS) {
        this.willQoS = willQoS;
    }

    public void setWill(boolean will) {
        this.will = will;
    }

    public void setCleanStart(boolean cleanStart) {
        this.cleanStart = cleanStart;
    }

    public void setKeepAlive(int keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setWillTopic(String willTopic) {
        this.willTopic = willTopic;
    }

    public void setWillMessage(byte[] willMessage) {
        this.willMessage = willMessage;
    }

    public void setAuthUserName(boolean authUserName) {
        this.authUserName = authUserName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAuthPassword(boolean authPassword) {
        this.authPassword = authPassword;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The will, user name and password go out only when their flag is set; the will QoS and
     * retain bits only with the will.
     */
    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeString(out, protocolName);
        out.write(protocolVersion);
        int flags = cleanStart ? 0x02 : 0;
        if (will) {
            flags |= 0x04 | ((willQoS & 0x03) << 3) | (willRetain ? 0x20 : 0);
        }
        if (authPassword) {
            flags |= 0x40;
        }
        if (authUserName) {
            flags |= 0x80;
        }
        out.write(flags);
        writeShort(out, keepAlive);
        writeString(out, clientId);
        if (will) {
            writeString(out, willTopic);
            writeBytes(out, willMessage);
        }
        if (authUserName) {
            writeString(out, userName);
        }
        if (authPassword) {
            writeString(out, password);
        }
        return frame(MQTT_CONNECT << 4, out.toByteArray());
    }
}
