package no.nordicsemi.android.meshprovisioner.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the mesh library's key derivations (the library is not served), as the Bluetooth
 * Mesh Profile defines them over AES-CMAC: s1, k1 and k3 (network id), and the AES encryption
 * that node identity advertisements use.
 */
public class SecureUtils {

    public static byte[] encrypt(byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * AES-CMAC (RFC 4493).
     */
    public static byte[] calculateCMAC(byte[] data, byte[] key) {
        byte[] k1 = subkey(encrypt(new byte[16], key));
        byte[] k2 = subkey(k1);
        int n = Math.max(1, (data.length + 15) / 16);
        boolean complete = data.length > 0 && data.length % 16 == 0;
        byte[] x = new byte[16];
        for (int i = 0; i < n; i++) {
            byte[] block = new byte[16];
            int len = Math.min(16, data.length - i * 16);
            System.arraycopy(data, i * 16, block, 0, Math.max(0, len));
            if (i == n - 1) {
                if (!complete) {
                    block[Math.max(0, len)] = (byte) 0x80;
                }
                byte[] k = complete ? k1 : k2;
                for (int j = 0; j < 16; j++) {
                    block[j] ^= k[j];
                }
            }
            for (int j = 0; j < 16; j++) {
                x[j] ^= block[j];
            }
            x = encrypt(x, key);
        }
        return x;
    }

    private static byte[] subkey(byte[] l) {
        byte[] k = new byte[16];
        for (int i = 0; i < 16; i++) {
            k[i] = (byte) ((l[i] << 1) | (i < 15 ? (l[i + 1] & 0xFF) >>> 7 : 0));
        }
        if ((l[0] & 0x80) != 0) {
            k[15] ^= (byte) 0x87;
        }
        return k;
    }

    public static byte[] calculateSalt(byte[] data) {
        return calculateCMAC(data, new byte[16]);
    }

    public static byte[] calculateK1(byte[] n, byte[] salt, byte[] p) {
        return calculateCMAC(p, calculateCMAC(n, salt));
    }

    /**
     * The 64-bit network id of a network key.
     */
    public static byte[] calculateK3(byte[] n) {
        byte[] t = calculateCMAC(n, calculateSalt("smk3".getBytes(StandardCharsets.US_ASCII)));
        byte[] p = {'i', 'd', '6', '4', 0x01};
        byte[] k3 = new byte[8];
        System.arraycopy(calculateCMAC(p, t), 8, k3, 0, 8);
        return k3;
    }
}
