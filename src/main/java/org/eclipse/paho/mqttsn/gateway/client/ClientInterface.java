package org.eclipse.paho.mqttsn.gateway.client;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsMessage;
import org.eclipse.paho.mqttsn.gateway.utils.ClientAddress;

/**
 * Transport contract the gateway uses to reach MQTT-SN clients. Call initialize before any send or
 * broadcast. A client can be addressed either by ClientAddress or directly by its BluetoothDevice.
 */
public interface ClientInterface {

    /**
     * Initialize client stack before use
     * @throws MqttsException general error
     */
    void initialize(Context context) throws MqttsException;

    /**
     * Broadcast MQTT message wrapped in the transport format
     *
     * @param qos      QoS to use for the packet
     * @param mqttsMsg the MQTT-S message to send
     */
    void broadcastMsg(int qos, MqttsMessage mqttsMsg);

    /**
     * Broadcast MQTT message wrapped in the transport format
     *
     * @param mqttsMsg the MQTT-S message to send
     */
    void broadcastMsg( MqttsMessage mqttsMsg);

    /**
     * send a MqttsMessage wrapped in the Transport Format to a specific client
     */
    void sendMsg(ClientAddress address, MqttsMessage mqttsMessage);

    /**
     * send a MqttsMessage wrapped in the Transport Format to a specific client
     */
    void sendMsg(BluetoothDevice device, MqttsMessage mqttsMessage);

}
