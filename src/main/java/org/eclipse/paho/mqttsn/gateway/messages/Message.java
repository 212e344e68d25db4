package org.eclipse.paho.mqttsn.gateway.messages;

import android.bluetooth.BluetoothDevice;

import org.eclipse.paho.mqttsn.gateway.client.ClientInterface;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsMessage;
import org.eclipse.paho.mqttsn.gateway.utils.Address;

/**
 * Envelope put on a dispatcher's queue. The type tells which message it carries: 1 MQTT-SN,
 * 2 MQTT, 3 control. It is keyed by an Address (broker side) or a BluetoothDevice (mesh side).
 */
public class Message {

    private Address address;
    private BluetoothDevice device;
    private int type;
    private MqttsMessage mqttsMessage;
    private MqttMessage mqttMessage;
    private ControlMessage controlMessage;
    private ClientInterface clientInterface;

    public Message(Address address) {
        this.address = address;
    }

    public Message(BluetoothDevice device) {
        this.device = device;
    }

    public Address getAddress() {
        return address;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public MqttsMessage getMqttsMessage() {
        return mqttsMessage;
    }

    public void setMqttsMessage(MqttsMessage mqttsMessage) {
        this.mqttsMessage = mqttsMessage;
    }

    public MqttMessage getMqttMessage() {
        return mqttMessage;
    }

    public void setMqttMessage(MqttMessage mqttMessage) {
        this.mqttMessage = mqttMessage;
    }

    public ControlMessage getControlMessage() {
        return controlMessage;
    }

    public void setControlMessage(ControlMessage controlMessage) {
        this.controlMessage = controlMessage;
    }

    public ClientInterface getClientInterface() {
        return clientInterface;
    }

    public void setClientInterface(ClientInterface clientInterface) {
        this.clientInterface = clientInterface;
    }
}
