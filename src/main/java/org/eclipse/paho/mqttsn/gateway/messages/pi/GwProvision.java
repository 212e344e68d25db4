/*
 * Builds a gateway provisioning request whose topic carries the gateway id, e.g. gateway "g1"
 * gives "/gw/v1/provision/g1".
 */
package org.eclipse.paho.mqttsn.gateway.messages.pi;

public class GwProvision extends PiMessage {
  public GwProvision(int deviceType,
                     String deviceId,
                     String gatewayId,
                     int gatewayAddress,
                     byte flag,
                     int qos) {
    super(deviceType, deviceId, gatewayId, gatewayAddress, flag, qos);
    topic = String.format(PiMessage.TOPIC_GATEWAY_PROVISION, gatewayId);
  }
}
