package no.nordicsemi.android.meshprovisioner.transport;

/**
 * Stand-in for the mesh library's Config Relay Status (the library is not served).
 */
public class ConfigRelayStatus extends MeshMessage {

    public static final int OP_CODE = 0x8028;

    ConfigRelayStatus(byte[] parameters) {
        super(OP_CODE, parameters);
    }
}
