package no.nordicsemi.android.meshprovisioner;

/**
 * Stand-in for the mesh library's network key (the library is not served).
 */
public class NetworkKey extends MeshKey {

    public NetworkKey(int keyIndex, byte[] key) {
        super(keyIndex, key);
    }
}
