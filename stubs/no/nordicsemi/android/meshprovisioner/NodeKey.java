package no.nordicsemi.android.meshprovisioner;

/**
 * Stand-in for the mesh library's record of a key added to a node (the library is not served):
 * the key's global index.
 */
public class NodeKey {

    private final int index;

    public NodeKey(int index, boolean updated) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
