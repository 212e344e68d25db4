/*
 * Encrypts and decrypts byte ranges with AES in CBC mode through BouncyCastle, padding the last
 * block with zero bytes. encrypt draws a fresh 16-byte IV, writes it first and appends the
 * ciphertext, and decrypt expects that same layout, reading the IV from the first 16 bytes of its
 * range. Keys come from a 256-bit KeyGenerator seeded with HybridCrypto's random source, either
 * directly or as a task on HybridCrypto's executor.
 */
package app.crypto;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.RijndaelEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.paddings.ZeroBytePadding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public abstract class AesCipher {

    /*
    Decrypts content previously encrypted with the <code>encrypt</code> method in the class.
     */
    public static byte[] decrypt(Key key, byte[] payloadWithIv, int offset, int len) throws InvalidCipherTextException {
        // len covers the IV plus the ciphertext, so it must be at least 16; the key length follows
        // from key.getEncoded(), and a 128-bit Rijndael block is the AES block.
        RijndaelEngine blockCipher = new RijndaelEngine(128);
        CBCBlockCipher cbcBlockCipher = new CBCBlockCipher(blockCipher);
        PaddedBufferedBlockCipher paddedBufferedBlockCipher = new PaddedBufferedBlockCipher(cbcBlockCipher, new ZeroBytePadding());

        ParametersWithIV parameters = new ParametersWithIV(new KeyParameter(key.getEncoded()),
                payloadWithIv,
                offset,
                16);

        paddedBufferedBlockCipher.init(false, parameters);

        // For decryption getOutputSize is an upper bound, since removing padding in doFinal can
        // shorten the result.
        byte[] ciphertextAndPaddingBytes = new byte[paddedBufferedBlockCipher.getOutputSize(len - 16)];

        int processed = paddedBufferedBlockCipher.processBytes(payloadWithIv,
                offset + 16,
                len - 16,
                ciphertextAndPaddingBytes,
                0);

        // doFinal writes after the bytes already produced and returns what it added once padding
        // is stripped, so processed ends as the plaintext length.
        processed += paddedBufferedBlockCipher.doFinal(ciphertextAndPaddingBytes, processed);

        byte[] plaintextBytes;

        if (processed < ciphertextAndPaddingBytes.length) {
            plaintextBytes = new byte[processed];
            System.arraycopy(ciphertextAndPaddingBytes, 0, plaintextBytes, 0, plaintextBytes.length);
        } else {
            plaintextBytes = ciphertextAndPaddingBytes;
        }

        return plaintextBytes;
    }

    /**
     * For len 20, getOutputSize gives 32, the buffer holds 16 + 32 = 48 bytes and all are filled,
     * so the backing array itself is returned with no copy.
     */
    public static byte[] encrypt(Key key, byte[] content, int offset, int len) {
        ByteBuffer result = encryptToBuffer(key, content, offset, len);

        if (result.remaining() == 0) {
            return result.array();
        } else {
            // position() counts the bytes actually written, IV plus ciphertext; the buffer is
            // rewound so get copies from the IV onward.
            byte[] truncatedBuffer = new byte[result.position()];
            ((Buffer) result).position(0);
            result.get(truncatedBuffer);

            return truncatedBuffer;
        }
    }

    private static ByteBuffer encryptToBuffer(Key key, byte[] content, int offset, int len) {
        RijndaelEngine blockCipher = new RijndaelEngine(128);
        CBCBlockCipher cbcBlockCipher = new CBCBlockCipher(blockCipher);

        // output layout: CBC_IV | E_CBC(plaintext)
        // block size = 128 bits; 16 bytes per block
        PaddedBufferedBlockCipher paddedBufferedBlockCipher = new PaddedBufferedBlockCipher(cbcBlockCipher, new ZeroBytePadding());

        byte[] cbcIv = randomIv();

        ParametersWithIV parameters = new ParametersWithIV(new KeyParameter(key.getEncoded()), cbcIv);
        paddedBufferedBlockCipher.init(true, parameters);

        ByteBuffer outputBuffer = ByteBuffer.allocate(16 + paddedBufferedBlockCipher.getOutputSize(len));
        outputBuffer.put(cbcIv);

        // processBytes writes straight into the backing array, which does not move the buffer's
        // position, so it is advanced by hand; the cast binds the call to Buffer.position(int),
        // which older Java runtimes also have.
        int processed = paddedBufferedBlockCipher.processBytes(content, offset, len, outputBuffer.array(), outputBuffer.position());
        ((Buffer) outputBuffer).position(outputBuffer.position() + processed);

        try {
            processed = paddedBufferedBlockCipher.doFinal(outputBuffer.array(), outputBuffer.position());
        } catch (InvalidCipherTextException e) {
            // this should never happen because we use the ZeroBytePadding
            // which never throws
            throw new RuntimeException(e);
        }

        ((Buffer) outputBuffer).position(outputBuffer.position() + processed);

        return outputBuffer;
    }

    private static byte[] randomIv() {
        byte[] cbcIv = new byte[16];

        HybridCrypto.secureRandom().nextBytes(cbcIv);

        return cbcIv;
    }

    /**
     * A missing AES provider surfaces as an unchecked RuntimeException.
     */
    static Key generateKey() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256, HybridCrypto.secureRandom());

            return keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The returned Future yields a Key, and its get rethrows any failure of generateKey wrapped in
     * ExecutionException.
     */
    public static Future generateKeyAsync() {
        return HybridCrypto.executor().submit(new Callable() {
            @Override
            public Key call() {
                return AesCipher.generateKey();
            }
        });
    }

    static Key keyFromBytes(byte[] bytes) {
        return new SecretKeySpec(bytes, "AES");
    }
}
