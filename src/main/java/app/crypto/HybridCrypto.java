/*
 * Hybrid RSA plus AES encryption, plus shared helpers for the other classes in this package.
 * Encryption creates one fresh AES key, then encrypts the payload with it and wraps it with the
 * recipient's RSA public key in parallel tasks. It joins both results into one length-prefixed
 * message, and decryption reverses that layout with the RSA private key. The package's async and
 * key-generating code uses a lazily created cached thread pool and SecureRandom from here, and
 * toPemString handles PEM output.
 */
package app.crypto;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.IllegalBlockSizeException;

import app.util2.Base64Codec;
import app.concurrent.ChainFunction;
import app.concurrent.FutureTasks;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public abstract class HybridCrypto {
    private static ExecutorService executor;
    private static SecureRandom secureRandom;

    // Layout: little-endian length of the RSA-wrapped key, the wrapped key, then the symmetric ciphertext
    public static byte[] decryptBytes(PrivateKey privateKey, byte[] data, int offset, int length) throws InvalidKeyException, InvalidCipherTextException {
        // Only the slice starting at offset and spanning length bytes is read, so remaining()
        // starts at length. Example: a 4096-bit RSA key wraps to 512 bytes, so a message of 4 +
        // 512 + n bytes leaves n bytes of AES ciphertext.
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, length).order(ByteOrder.LITTLE_ENDIAN);
        if (buffer.remaining() >= 4) {
            int keyLength = buffer.getInt();
            // Rejects a zero, negative or oversized key length before any RSA work, so truncated
            // or corrupt input fails with InvalidCipherTextException.
            if (keyLength <= 0 || keyLength > buffer.remaining()) {
                throw new InvalidCipherTextException();
            }
            // A wrong private key surfaces here as InvalidKeyException from RsaKeys.decrypt.
            byte[] aesKey = RsaKeys.decrypt(privateKey, buffer.array(), buffer.arrayOffset() + buffer.position(), keyLength);
            ((Buffer) buffer).position(buffer.position() + keyLength);
            return AesCipher.decrypt(AesCipher.keyFromBytes(aesKey), buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
        }
        // Fewer than 4 bytes cannot hold the length prefix.
        throw new InvalidCipherTextException();
    }

    /**
     * Takes the Base64 text form of the decryptBytes layout, as produced by encryptToStringAsync.
     */
    public static byte[] decryptString(PrivateKey privateKey, String str) throws InvalidKeyException, InvalidCipherTextException {
        byte[] decode = Base64Codec.decode(str);
        return decryptBytes(privateKey, decode, 0, decode.length);
    }

    public static Future decryptStringAsync(PrivateKey privateKey, String str) {
        return executor().submit(new Callable<byte[]>() {
            @Override
            public byte[] call() throws InvalidKeyException, InvalidCipherTextException {
                return HybridCrypto.decryptString(privateKey, str);
            }
        });
    }

    /**
     * Returns a Future of the byte layout that decryptBytes reads. One AES key future feeds two
     * chained tasks, so a single key serves both payload encryption and RSA wrapping. The data
     * array is read only when the encrypt task runs, so it should stay unchanged until the future
     * completes.
     */
    public static Future encryptBytes(PublicKey publicKey, byte[] data, int offset, int length) {
        Future keyFuture = AesCipher.generateKeyAsync();
        Future payloadFuture = FutureTasks.chain(keyFuture, new ChainFunction<Key, byte[]>() {
            @Override
            public byte[] call(Key key) {
                return AesCipher.encrypt(key, data, offset, length);
            }
        });
        Future wrappedKeyFuture = FutureTasks.chain(keyFuture, new ChainFunction<Key, byte[]>() {
            @Override
            public byte[] call(Key key) throws InvalidKeyException, IllegalBlockSizeException {
                byte[] encoded = key.getEncoded();
                // The raw AES key bytes are what get wrapped. They must fit in one RSA block, or
                // IllegalBlockSizeException is thrown.
                return RsaKeys.encrypt(publicKey, encoded, 0, encoded.length);
            }
        });
        return FutureTasks.thenCall(FutureTasks.allOf(payloadFuture, wrappedKeyFuture), new Callable<byte[]>() {
            @Override
            public byte[] call() throws InterruptedException, ExecutionException {
                byte[] wrappedKey = (byte[]) wrappedKeyFuture.get();
                byte[] payload = (byte[]) payloadFuture.get();
                // Capacity is exactly 4 + wrapped key + payload, so array() returns the whole
                // message with no spare bytes.
                return ByteBuffer.allocate(wrappedKey.length + payload.length + 4).order(ByteOrder.LITTLE_ENDIAN).putInt(wrappedKey.length).put(wrappedKey).put(payload).array();
            }
        });
    }

    /**
     * Produces Base64 text of the encryptBytes result. The chain function receives the finished
     * future itself and reads its value.
     */
    public static Future encryptToStringAsync(PublicKey publicKey, byte[] data, int offset, int length) {
        return FutureTasks.chainWith(encryptBytes(publicKey, data, offset, length), new ChainFunction<Future, String>() {
            @Override
            public String call(Future future) throws InterruptedException, ExecutionException {
                return Base64Codec.encode((byte[]) future.get());
            }
        }, 7);
    }

    /**
     * Created on first use and not shut down anywhere in this class. Pool threads come from the
     * default thread factory.
     */
    static ExecutorService executor() {
        if (executor == null) {
            synchronized (HybridCrypto.class) {
                if (executor == null) {
                    executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
                }
            }
        }
        return executor;
    }

    /**
     * One SecureRandom shared by RSA key generation and certificate serial numbers.
     */
    static SecureRandom secureRandom() {
        if (secureRandom == null) {
            synchronized (HybridCrypto.class) {
                if (secureRandom == null) {
                    secureRandom = new SecureRandom();
                }
            }
        }
        return secureRandom;
    }

    /**
     * The string is taken after flush, so it holds the whole block. On any failure the writer is
     * still closed and the error rethrown. An IOException prints its stack trace and yields an
     * empty string instead of throwing.
     */
    static String toPemString(PemObject pemObject) {
        StringWriter stringWriter = new StringWriter();
        try {
            PemWriter pemWriter = new PemWriter(stringWriter);
            try {
                pemWriter.writeObject(pemObject);
                pemWriter.flush();
                String pem = stringWriter.toString();
                pemWriter.close();
                return pem;
            } catch (Throwable th) {
                pemWriter.close();
                throw th;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
