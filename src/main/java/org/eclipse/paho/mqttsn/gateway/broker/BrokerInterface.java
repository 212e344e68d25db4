/*
 * Contract for a broker link: initialize and sendMsg can throw MqttsException; readMsg and
 * disconnect declare none.
 */
package org.eclipse.paho.mqttsn.gateway.broker;

import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;

public interface BrokerInterface {
	void initialize() throws MqttsException;

	void readMsg();

	void sendMsg(MqttMessage message) throws MqttsException;

	void disconnect();
}
