package no.nordicsemi.android.meshprovisioner.transport;

/**
 * Stand-in for the mesh library's Config Node Reset Status (the library is not served).
 */
public class ConfigNodeResetStatus extends MeshMessage {

    public static final int OP_CODE = 0x804A;

    ConfigNodeResetStatus(byte[] parameters) {
        super(OP_CODE, parameters);
    }
}
