package no.nordicsemi.android.meshprovisioner;

/**
 * Stand-in for the mesh library's application key (the library is not served).
 */
public class ApplicationKey extends MeshKey {

    public ApplicationKey(int keyIndex, byte[] key) {
        super(keyIndex, key);
    }
}
