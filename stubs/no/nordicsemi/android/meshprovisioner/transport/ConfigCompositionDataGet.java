package no.nordicsemi.android.meshprovisioner.transport;

/**
 * Stand-in for the mesh library's Config Composition Data Get (the library is not served): page 0.
 */
public class ConfigCompositionDataGet extends MeshMessage {

    public ConfigCompositionDataGet() {
        super(0x8008, new byte[]{0});
    }
}
