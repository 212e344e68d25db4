package org.eclipse.paho.mqttsn.gateway.utils;

/**
 * Helpers for logging raw packets.
 */
public class Utils {

    /**
     * Space-separated hex bytes, e.g. {0x03, 0x01} gives "03 01".
     */
    public static String hexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }
}
