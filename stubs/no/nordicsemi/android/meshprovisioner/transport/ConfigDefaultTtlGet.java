package no.nordicsemi.android.meshprovisioner.transport;

/**
 * Stand-in for the mesh library's Config Default TTL Get (the library is not served).
 */
public class ConfigDefaultTtlGet extends MeshMessage {

    public ConfigDefaultTtlGet() {
        super(0x800C, new byte[0]);
    }
}
