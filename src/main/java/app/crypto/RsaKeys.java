/*
 * Thin RSA helpers over the platform Cipher and KeyPairGenerator: single-block PKCS#1 v1.5
 * encryption and decryption, 4096-bit key pair generation, and a SHA-256 fingerprint of a public
 * key. HybridCrypto uses encrypt and decrypt to wrap and unwrap AES keys.
 */
package app.crypto;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.util2.Base64Codec;

public abstract class RsaKeys {

    /**
     * Mode 2 is Cipher.DECRYPT_MODE. A padding check failure, such as from a wrong private key or
     * damaged input, is reported as InvalidKeyException, while a missing algorithm is rethrown
     * unchecked.
     */
    public static byte[] decrypt(Key privateKey, byte[] data, int offset, int length) throws InvalidKeyException {
        try {
            Cipher instance = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            instance.init(2, privateKey);
            return instance.doFinal(data, offset, length);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException("wrong key", e);
        }
    }

    /**
     * Mode 1 is Cipher.ENCRYPT_MODE. Input must fit in one block: with a 4096-bit key that is at
     * most 512 − 11 = 501 bytes, and anything longer raises IllegalBlockSizeException.
     */
    public static byte[] encrypt(Key publicKey, byte[] data, int offset, int length) throws InvalidKeyException, IllegalBlockSizeException {
        try {
            Cipher instance = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            instance.init(1, publicKey);
            return instance.doFinal(data, offset, length);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException e) {
            throw new RuntimeException(e);
        }
    }

    public static KeyPair generateKeyPair() {
        try {
            KeyPairGenerator instance = KeyPairGenerator.getInstance("RSA");
            // A 4096-bit modulus makes every ciphertext from encrypt exactly 512 bytes, the
            // wrapped key length decryptBytes expects.
            instance.initialize(4096, HybridCrypto.secureRandom());
            return instance.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static Future generateKeyPairAsync() {
        return HybridCrypto.executor().submit(new Callable<KeyPair>() {
            @Override
            public KeyPair call() {
                return RsaKeys.generateKeyPair();
            }
        });
    }

    /**
     * Base64 of the SHA-256 digest of the key's standard encoding, so equal encodings give equal
     * strings. Any failure is rethrown unchecked.
     */
    public static String fingerprint(PublicKey publicKey) {
        try {
            return Base64Codec.encode(MessageDigest.getInstance("SHA-256").digest(publicKey.getEncoded()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
