package no.nordicsemi.android.meshprovisioner.transport;

/**
 * Stand-in for the mesh library's Config Network Transmit Set (the library is not served): count
 * in the low 3 bits, interval steps in the high 5.
 */
public class ConfigNetworkTransmitSet extends MeshMessage {

    public ConfigNetworkTransmitSet(int networkTransmitCount, int networkTransmitIntervalSteps) {
        super(0x8024, new byte[]{(byte) ((networkTransmitCount & 0x07) | networkTransmitIntervalSteps << 3)});
    }
}
