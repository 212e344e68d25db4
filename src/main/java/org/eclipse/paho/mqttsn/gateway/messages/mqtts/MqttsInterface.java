package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/**
 * MQTT-SN v1.2 message type codes.
 */
public interface MqttsInterface {
    int ADVERTISE = 0x00;
    int SEARCHGW = 0x01;
    int GWINFO = 0x02;
    int CONNECT = 0x04;
    int CONNACK = 0x05;
    int WILLTOPICREQ = 0x06;
    int WILLTOPIC = 0x07;
    int WILLMSGREQ = 0x08;
    int WILLMSG = 0x09;
    int REGISTER = 0x0A;
    int REGACK = 0x0B;
    int PUBLISH = 0x0C;
    int PUBACK = 0x0D;
    int PUBCOMP = 0x0E;
    int PUBREC = 0x0F;
    int PUBREL = 0x10;
    int SUBSCRIBE = 0x12;
    int UNSUBSCRIBE = 0x14;
    int PINGREQ = 0x16;
    int PINGRESP = 0x17;
    int DISCONNECT = 0x18;
    int WILLTOPICUPD = 0x1A;
    int WILLMSGUPD = 0x1C;
}
