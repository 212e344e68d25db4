package no.nordicsemi.android.meshprovisioner.utils;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Stand-in for the mesh library's key derivations (the library is not served), as the Bluetooth
 * Mesh Profile defines them over AES-CMAC (Bouncy Castle's): s1, k1 and k3 (network id), and the
 * AES encryption that node identity advertisements use.
 */
public class SecureUtils {

    public static byte[] encrypt(byte[] data, byte[] key) {
        BlockCipher aes = AESEngine.newInstance();
        aes.init(true, new KeyParameter(key));
        byte[] out = new byte[16];
        aes.processBlock(data, 0, out, 0);
        return out;
    }

    public static byte[] calculateCMAC(byte[] data, byte[] key) {
        CMac cmac = new CMac(AESEngine.newInstance());
        cmac.init(new KeyParameter(key));
        cmac.update(data, 0, data.length);
        byte[] out = new byte[cmac.getMacSize()];
        cmac.doFinal(out, 0);
        return out;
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
