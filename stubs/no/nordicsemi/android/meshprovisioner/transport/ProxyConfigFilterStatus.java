package no.nordicsemi.android.meshprovisioner.transport;

/**
 * Stand-in for the mesh library's proxy Filter Status (the library is not served): the proxy
 * node's address, filter type and list size.
 */
public class ProxyConfigFilterStatus extends MeshMessage {

    private final int src;

    public ProxyConfigFilterStatus(int src, byte[] parameters) {
        super(0x03, parameters);
        this.src = src;
    }

    public int getSrc() {
        return src;
    }
}
