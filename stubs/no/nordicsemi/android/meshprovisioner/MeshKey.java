package no.nordicsemi.android.meshprovisioner;

/**
 * Stand-in for the mesh library's key (the library is not served): its global index and key.
 */
public abstract class MeshKey {

    private final int keyIndex;
    private final byte[] key;

    MeshKey(int keyIndex, byte[] key) {
        this.keyIndex = keyIndex;
        this.key = key;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public byte[] getKey() {
        return key;
    }
}
