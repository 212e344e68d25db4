package org.eclipse.paho.mqttsn.gateway.core;

import android.content.Context;

import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsMessage;
import org.eclipse.paho.mqttsn.gateway.utils.ClientAddress;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

/**
 * Handler of an MQTT-SN client reached over IP. This gateway serves its clients over the BLE
 * mesh only (the mesh interface refuses IP addresses), so messages from such a client are logged
 * and dropped.
 */
public class ClientMsgHandler extends MsgHandler {

    private final ClientAddress clientAddress;
    private OnHandlerEventListener listener;

    public ClientMsgHandler(ClientAddress clientAddress) {
        this.clientAddress = clientAddress;
    }

    public void registerListener(OnHandlerEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void initialize(Context appContext) {
    }

    @Override
    public void handleControlMessage(ControlMessage msg) {
        if (msg.getMsgType() == 8 && listener != null) {
            listener.onCommandEvent(OnHandlerEventListener.ActivityEvent.SHUTDOWNSNCLIENT);
        }
    }

    @Override
    public void handleMqttMessage(MqttMessage item) {
        GatewayLogger.log(GatewayLogger.WARN, "CMH no IP client support, message dropped");
    }

    @Override
    public void handleMqttsMessage(MqttsMessage item) {
        GatewayLogger.log(GatewayLogger.WARN, "CMH no IP client support, message dropped");
    }
}
