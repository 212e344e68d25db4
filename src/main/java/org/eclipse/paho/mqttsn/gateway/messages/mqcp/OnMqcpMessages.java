/*
 * Callback interface that receives the integer flags of publish and subscribe responses.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

public interface OnMqcpMessages
{
	void onPublishResponse(int flags);
	void onSubscribeResponse(int flags);
}
