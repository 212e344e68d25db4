package no.nordicsemi.android.meshprovisioner.transport;

/**
 * Stand-in for the mesh library's Config GATT Proxy Status (the library is not served).
 */
public class ConfigProxyStatus extends MeshMessage {

    public static final int OP_CODE = 0x8014;

    ConfigProxyStatus(byte[] parameters) {
        super(OP_CODE, parameters);
    }
}
