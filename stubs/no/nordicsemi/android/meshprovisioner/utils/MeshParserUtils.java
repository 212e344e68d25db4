package no.nordicsemi.android.meshprovisioner.utils;

import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for the mesh library's parser helpers (the library is not served). A device UUID holds
 * the device's IMEI in its first 8 bytes as decimal digits, one per nibble, the 16th nibble 0,
 * which is how the gateway's ExtendedBluetoothDevice reads it back.
 */
public class MeshParserUtils {

    public static byte[] toByteArray(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    public static String uuidFromIMEI(String imei) {
        String hex = (imei + "0").substring(0, 16);
        return new UUID(Long.parseUnsignedLong(hex, 16), 0L).toString();
    }

    /**
     * True when both UUIDs hold the same 15 IMEI digits.
     */
    public static boolean uuidCompareByIMEI(String uuid1, String uuid2) {
        if (uuid1 == null || uuid2 == null) {
            return false;
        }
        String a = uuid1.replace("-", "").toLowerCase(Locale.ROOT);
        String b = uuid2.replace("-", "").toLowerCase(Locale.ROOT);
        return a.length() >= 15 && b.length() >= 15 && a.regionMatches(0, b, 0, 15);
    }
}
