/*
 * Parses a provisioning reply and treats only result 0 as authorized.
 */
package org.eclipse.paho.mqttsn.gateway.messages.pi;

public class PiGwProvision extends PiMessage {

  public PiGwProvision(byte[] payload) throws Exception{
    super(payload);
  }

  public boolean isAuthorized() {
    return result == 0;
  }

}
