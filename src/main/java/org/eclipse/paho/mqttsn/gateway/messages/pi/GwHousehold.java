/*
 * Builds a provisioning acknowledgement for one device, with a JSON body from PiMessage using flag
 * 0 and QoS 0.
 */
package org.eclipse.paho.mqttsn.gateway.messages.pi;

public class GwHousehold extends PiMessage {

  public GwHousehold(int deviceType,
                      String deviceId,
                      String gatewayId,
                      int gatewayAddress,
                      int deviceAddress,
                      String deviceMacAddress,
                      String deviceKey,
                      String householdId,
                      long deviceTime) {
    super(deviceType, deviceId, gatewayId, gatewayAddress, deviceAddress, deviceMacAddress,
            deviceKey, (byte) 0, 0, deviceTime);
    // The household id fills the first slot, so household "h1" and device "d7" give
    // "/gw/v1/household/h1/device/d7".
    topic = String.format(PiMessage.TOPIC_GATEWAY_PROVISION_ACK_NAME, householdId, deviceId);
  }

}
