package no.nordicsemi.android.meshprovisioner.transport;

import java.util.Arrays;

/**
 * Stand-in for the mesh library's access message (the library is not served): an opcode of one,
 * two or three octets and its parameters, laid out as the Mesh Profile lays them out
 * (little-endian fields).
 */
public abstract class MeshMessage {

    private final int opCode;
    final byte[] parameters;

    MeshMessage(int opCode, byte[] parameters) {
        this.opCode = opCode;
        this.parameters = parameters;
    }

    public byte[] getAccessPayload() {
        int n = opCode > 0xFFFF ? 3 : opCode > 0xFF ? 2 : 1;
        byte[] payload = new byte[n + parameters.length];
        for (int i = 0; i < n; i++) {
            payload[i] = (byte) (opCode >> 8 * (n - 1 - i));
        }
        System.arraycopy(parameters, 0, payload, n, parameters.length);
        return payload;
    }

    /**
     * The status message an access payload holds; null for another or a malformed one.
     */
    public static MeshMessage parse(byte[] access) {
        int first = access[0] & 0xFF;
        int n = first < 0x80 ? 1 : first < 0xC0 ? 2 : 3;
        if (access.length < n) {
            return null;
        }
        int opCode = 0;
        for (int i = 0; i < n; i++) {
            opCode = opCode << 8 | (access[i] & 0xFF);
        }
        byte[] p = Arrays.copyOfRange(access, n, access.length);
        try {
            switch (opCode) {
                case ConfigCompositionDataStatus.OP_CODE: return new ConfigCompositionDataStatus(p);
                case ConfigAppKeyStatus.OP_CODE: return new ConfigAppKeyStatus(p);
                case ConfigDefaultTtlStatus.OP_CODE: return new ConfigDefaultTtlStatus(p);
                case ConfigProxyStatus.OP_CODE: return new ConfigProxyStatus(p);
                case ConfigModelPublicationStatus.OP_CODE: return new ConfigModelPublicationStatus(p);
                case ConfigModelSubscriptionStatus.OP_CODE: return new ConfigModelSubscriptionStatus(p);
                case ConfigNetworkTransmitStatus.OP_CODE: return new ConfigNetworkTransmitStatus(p);
                case ConfigRelayStatus.OP_CODE: return new ConfigRelayStatus(p);
                case ConfigModelAppStatus.OP_CODE: return new ConfigModelAppStatus(p);
                case ConfigNodeResetStatus.OP_CODE: return new ConfigNodeResetStatus(p);
                case ConfigSigModelAppList.OP_CODE: return new ConfigSigModelAppList(p);
                case GenericOnOffStatus.OP_CODE: return new GenericOnOffStatus(p);
                case GenericLevelStatus.OP_CODE: return new GenericLevelStatus(p);
                default: return n == 3 ? new VendorModelMessageStatus(opCode, p) : null;
            }
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    static int uint16(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8;
    }

    static void putUint16(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
    }

    /**
     * Two 12-bit key indexes in three octets.
     */
    static void putKeyIndexes(byte[] b, int offset, int first, int second) {
        b[offset] = (byte) first;
        b[offset + 1] = (byte) ((first >> 8 & 0x0F) | (second & 0x0F) << 4);
        b[offset + 2] = (byte) (second >> 4);
    }

    static int keyIndex(byte[] b, int offset, boolean second) {
        return second ? (b[offset + 1] & 0xF0) >> 4 | (b[offset + 2] & 0xFF) << 4
                : (b[offset] & 0xFF) | (b[offset + 1] & 0x0F) << 8;
    }
}
