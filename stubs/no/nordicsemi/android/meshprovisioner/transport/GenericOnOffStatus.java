package no.nordicsemi.android.meshprovisioner.transport;

/**
 * Stand-in for the mesh library's Generic OnOff Status (the library is not served).
 */
public class GenericOnOffStatus extends MeshMessage {

    public static final int OP_CODE = 0x8204;

    GenericOnOffStatus(byte[] parameters) {
        super(OP_CODE, parameters);
    }

    public boolean getPresentState() {
        return parameters[0] == 1;
    }
}
