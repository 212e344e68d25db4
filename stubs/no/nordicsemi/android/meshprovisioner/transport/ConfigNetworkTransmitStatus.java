package no.nordicsemi.android.meshprovisioner.transport;

/**
 * Stand-in for the mesh library's Config Network Transmit Status (the library is not served).
 */
public class ConfigNetworkTransmitStatus extends MeshMessage {

    public static final int OP_CODE = 0x8025;

    ConfigNetworkTransmitStatus(byte[] parameters) {
        super(OP_CODE, parameters);
    }
}
