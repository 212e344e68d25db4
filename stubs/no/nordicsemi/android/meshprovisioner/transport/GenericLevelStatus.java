package no.nordicsemi.android.meshprovisioner.transport;

/**
 * Stand-in for the mesh library's Generic Level Status (the library is not served).
 */
public class GenericLevelStatus extends MeshMessage {

    public static final int OP_CODE = 0x8208;

    GenericLevelStatus(byte[] parameters) {
        super(OP_CODE, parameters);
    }
}
