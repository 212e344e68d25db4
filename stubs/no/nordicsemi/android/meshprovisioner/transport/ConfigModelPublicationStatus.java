package no.nordicsemi.android.meshprovisioner.transport;

/**
 * Stand-in for the mesh library's Config Model Publication Status (status, element address, ...) (the library is not served).
 */
public class ConfigModelPublicationStatus extends ConfigStatusMessage {

    public static final int OP_CODE = 0x8019;

    ConfigModelPublicationStatus(byte[] parameters) {
        super(OP_CODE, parameters);
    }
}
