package org.eclipse.paho.mqttsn.gateway.core;

import android.content.Context;

import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsMessage;

/**
 * Handler for client messages.
 * <p>
 * A dedicated message handler (Msg Handler) instance is created by the dispatcher
 * (Dispatcher) for every client and stored in a table,
 * so that subsequent calls to Msg Handler go directly to the instance.
 */
public abstract class MsgHandler {

    /**
     * Handler for forwarding a control message to this Msg Handler.
     *
     * @param msg The message to process.
     */
    public abstract void handleControlMessage(ControlMessage msg);

    /**
     * Handler for forwarding a publish/subscribe mqtt message to this
     * Msg Handler.
     *
     * @param item The message to process.
     */
    public abstract void handleMqttMessage(MqttMessage item);

    /**
     * Handler for forwarding a publish/subscribe Mqtts message to this
     * Msg Handler.
     *
     * @param item The message to process.
     */
    public abstract void handleMqttsMessage(MqttsMessage item);

    /**
     * Initialize this handler
     *
     * @param appContext The application context
     */
    public abstract void initialize(Context appContext);


}
