package no.nordicsemi.android.meshprovisioner.transport;

/**
 * Stand-in for the mesh library's Config Model Subscription Status (status, element address, ...) (the library is not served).
 */
public class ConfigModelSubscriptionStatus extends ConfigStatusMessage {

    public static final int OP_CODE = 0x801F;

    ConfigModelSubscriptionStatus(byte[] parameters) {
        super(OP_CODE, parameters);
    }
}
