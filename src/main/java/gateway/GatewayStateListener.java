package gateway;

/**
 * Told when the MQTT-SN gateway is shut down.
 */
public interface GatewayStateListener {
    void onGatewayDisabled();
}
