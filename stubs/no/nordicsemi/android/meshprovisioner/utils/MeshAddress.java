package no.nordicsemi.android.meshprovisioner.utils;

/**
 * Stand-in for the mesh library's address helper (the library is not served).
 */
public class MeshAddress {

    public static String formatAddress(int address, boolean add0x) {
        return (add0x ? "0x" : "") + String.format("%04X", address & 0xFFFF);
    }
}
