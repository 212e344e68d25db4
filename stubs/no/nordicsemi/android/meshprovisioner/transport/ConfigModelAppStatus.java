package no.nordicsemi.android.meshprovisioner.transport;

/**
 * Stand-in for the mesh library's Config Model App Status (status, element address, ...) (the library is not served).
 */
public class ConfigModelAppStatus extends ConfigStatusMessage {

    public static final int OP_CODE = 0x803E;

    ConfigModelAppStatus(byte[] parameters) {
        super(OP_CODE, parameters);
    }
}
