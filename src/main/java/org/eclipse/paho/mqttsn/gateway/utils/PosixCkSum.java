package org.eclipse.paho.mqttsn.gateway.utils;

/**
 * The checksum of the POSIX cksum command: CRC-32 with polynomial 0x04C11DB7, MSB first, over
 * the data and then its length (least significant byte first, no trailing zero bytes), inverted.
 */
public class PosixCkSum {

    private static final int[] TABLE = new int[256];
    static {
        for (int i = 0; i < 256; i++) {
            int c = i << 24;
            for (int k = 0; k < 8; k++) {
                c = (c & 0x80000000) != 0 ? (c << 1) ^ 0x04C11DB7 : c << 1;
            }
            TABLE[i] = c;
        }
    }

    private int crc = 0;
    private long length = 0;

    private void add(int b) {
        crc = (crc << 8) ^ TABLE[((crc >>> 24) ^ b) & 0xFF];
    }

    public void update(byte[] data, int offset, int len) {
        for (int i = offset; i < offset + len; i++) {
            add(data[i]);
        }
        length += len;
    }

    public long getValue() {
        int saved = crc;
        for (long n = length; n != 0; n >>>= 8) {
            add((int) (n & 0xFF));
        }
        long value = ~crc & 0xFFFFFFFFL;
        crc = saved;
        return value;
    }
}
