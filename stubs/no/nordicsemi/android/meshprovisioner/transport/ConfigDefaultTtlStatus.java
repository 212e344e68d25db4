package no.nordicsemi.android.meshprovisioner.transport;

/**
 * Stand-in for the mesh library's Config Default TTL Status (the library is not served).
 */
public class ConfigDefaultTtlStatus extends MeshMessage {

    public static final int OP_CODE = 0x800E;

    ConfigDefaultTtlStatus(byte[] parameters) {
        super(OP_CODE, parameters);
    }
}
