package no.nordicsemi.android.meshprovisioner.transport;

/**
 * Stand-in for the mesh library's configuration status message (the library is not served): its
 * first parameter is the status code of the Mesh Profile.
 */
public abstract class ConfigStatusMessage extends MeshMessage {

    private static final String[] STATUS_NAMES = {"Success", "Invalid Address", "Invalid Model",
            "Invalid AppKey Index", "Invalid NetKey Index", "Insufficient Resources", "Key Index Already Stored",
            "Invalid Publish Parameters", "Not a Subscribe Model", "Storage Failure", "Feature Not Supported",
            "Cannot Update", "Cannot Remove", "Cannot Bind", "Temporarily Unable to Change State", "Cannot Set",
            "Unspecified Error", "Invalid Binding"};

    private final int statusCode;

    ConfigStatusMessage(int opCode, byte[] parameters) {
        super(opCode, parameters);
        statusCode = parameters[0] & 0xFF;
    }

    public boolean isSuccessful() {
        return statusCode == 0;
    }

    public String getStatusCodeName() {
        return statusCode < STATUS_NAMES.length ? STATUS_NAMES[statusCode] : "RFU";
    }

    public int getElementAddress() {
        return uint16(parameters, 1);
    }
}
