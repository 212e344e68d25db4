package no.nordicsemi.android.meshprovisioner.transport;

/**
 * Stand-in for the mesh library's Config AppKey Status (the library is not served): the status
 * and the network and application key indexes.
 */
public class ConfigAppKeyStatus extends ConfigStatusMessage {

    public static final int OP_CODE = 0x8003;

    ConfigAppKeyStatus(byte[] parameters) {
        super(OP_CODE, parameters);
    }

    public int getAppKeyIndex() {
        return keyIndex(parameters, 1, true);
    }
}
