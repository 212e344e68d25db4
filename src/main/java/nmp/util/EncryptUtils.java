package nmp.util;

import android.content.Context;
import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static AES/CBC/PKCS5Padding helpers. Ciphers and keys are created on first use and kept in
 * statics. Every public method is synchronized on the class, so the shared ciphers are never used
 * by two threads at once.
 */
public abstract class EncryptUtils {
    // Placeholder for the fixed IV value
    private static final byte[] iv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final Object lock = new Object();
    private static final byte[] ivBuffer = new byte[16];
    private static final byte[] MAX_BUFFER = new byte[500000];
    private static Cipher encryptCipher = null;
    private static SecretKeySpec encryptKey = null;
    private static Cipher decryptCipher = null;
    private static SecretKeySpec decryptKey = null;

    /**
     * Decodes the Base64 input, then decrypts it. With isDefualtBuffer the fixed class IV is used
     * and the whole payload is cipher text; otherwise the first 16 bytes are the IV. Any failure
     * returns null, including prefixed input shorter than 16 bytes.
     */
    public static synchronized String decrypt(Context context, String bufferString, boolean isDefualtBuffer) {
        if (decryptCipher == null) {
            decryptCipher = null;
            try {
                decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            } catch (NoSuchAlgorithmException e) {
                Log.e("EncryptUtils", "AES encryption not supported", e);
                return null;
            } catch (NoSuchPaddingException e2) {
                Log.e("EncryptUtils", "PKCS5Padding not supported", e2);
                return null;
            }
        }
        if (decryptKey == null) {
            try {
                // If the digest is null, SecretKeySpec throws IllegalArgumentException and null is
                // returned; the key is then derived again on the next call.
                decryptKey = new SecretKeySpec(deriveKey(context), "AES");
            } catch (IllegalArgumentException e3) {
                Log.e("EncryptUtils", "Error while generating the key", e3);
                return null;
            }
        }
        byte[] decodedBytes = Base64Codec.decode(bufferString);
        if (decodedBytes == null) {
            Log.e("EncryptUtils", "Error decoding: " + bufferString);
            return null;
        }
        int offset = 0;
        IvParameterSpec ivParameterSpec = null;
        if (isDefualtBuffer) {
            ivParameterSpec = new IvParameterSpec(iv);
        } else if (decodedBytes.length >= 16) {
            // The IV is stored in front of the cipher text
            ivParameterSpec = new IvParameterSpec(decodedBytes, 0, 16);
            offset = 16;
        } else {
            return null;
        }
        try {
            // 2 is Cipher.DECRYPT_MODE. Initialising on every call resets the shared cipher before
            // it gets new input.
            decryptCipher.init(2, decryptKey, ivParameterSpec);
        } catch (InvalidKeyException e4) {
            Log.e("EncryptUtils", "Invalid key", e4);
            return null;
        } catch (InvalidAlgorithmParameterException e5) {
            Log.e("EncryptUtils", "Invalid Cipher parameters", e5);
            return null;
        }
        byte[] decryptedBytes = null;
        try {
            // For example, 48 decoded bytes in the prefixed form give 32 bytes of cipher text,
            // starting at offset 16.
            decryptedBytes = decryptCipher.doFinal(decodedBytes, offset, decodedBytes.length - offset);
        } catch (IllegalBlockSizeException e6) {
            Log.e("EncryptUtils", "Illegal block size", e6);
        } catch (BadPaddingException e7) {
            Log.e("EncryptUtils", "Bad padding", e7);
        }
        if (decryptedBytes == null) {
            return null;
        }
        // Uses the platform default charset, the same one getBytes() uses in encryptWithSpec.
        return new String(decryptedBytes);
    }

    /**
     * Passes the shared 16-byte IV buffer and the 500000-byte output buffer; both the class
     * monitor and lock are held while they are in use.
     */
    public static synchronized String encrypt(Context context, String bufferString, boolean isDefaultBuffer) {
        String encryptWithContextKey;
        synchronized (EncryptUtils.class) {
            synchronized (lock) {
                encryptWithContextKey = encryptWithContextKey(context, bufferString, isDefaultBuffer, ivBuffer, MAX_BUFFER);
            }
        }
        return encryptWithContextKey;
    }

    public static synchronized String encryptWithContextKey(Context context, String bufferString, boolean isDefaultBuffer, byte[] cipherBuffer, byte[] outputBuffer) {
        String encryptWithSpec;
        synchronized (EncryptUtils.class) {
            if (encryptKey == null) {
                try {
                    encryptKey = new SecretKeySpec(deriveKey(context), "AES");
                } catch (IllegalArgumentException e) {
                    Log.e("EncryptUtils", "Error while generating the key", e);
                    return null;
                }
            }
            encryptWithSpec = encryptWithSpec(context, bufferString, isDefaultBuffer, cipherBuffer, outputBuffer, encryptKey);
        }
        return encryptWithSpec;
    }

    /**
     * With isDefaultBuffer the result is the Base64 of the cipher text alone, so equal inputs give
     * equal strings, which makes it usable as a lookup key. Otherwise a random IV is written in
     * front, matching the prefixed form that decrypt reads.
     */
    public static synchronized String encryptWithSpec(Context context, String bufferString, boolean isDefaultBuffer, byte[] cipherBuffer, byte[] outputBuffer, SecretKeySpec keySpec) {
        if (bufferString == null) {
            Log.e("EncryptUtils", "bufferString is null");
            return null;
        }
        byte[] inputBytes = bufferString.getBytes();
        if (encryptCipher == null) {
            try {
                encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            } catch (NoSuchAlgorithmException e) {
                Log.e("EncryptUtils", "AES encryption not supported", e);
                return null;
            } catch (NoSuchPaddingException e2) {
                Log.e("EncryptUtils", "PKCS5Padding not supported", e2);
                return null;
            }
        }
        IvParameterSpec ivParameterSpec;
        boolean prependIv;
        if (isDefaultBuffer) {
            ivParameterSpec = new IvParameterSpec(iv);
            prependIv = false;
        } else {
            // Random IV, written in front of the cipher text
            new SecureRandom().nextBytes(cipherBuffer);
            ivParameterSpec = new IvParameterSpec(cipherBuffer);
            prependIv = true;
        }
        try {
            // 1 is Cipher.ENCRYPT_MODE.
            encryptCipher.init(1, keySpec, ivParameterSpec);
        } catch (InvalidKeyException e3) {
            Log.e("EncryptUtils", "Invalid key", e3);
            return null;
        } catch (InvalidAlgorithmParameterException e4) {
            Log.e("EncryptUtils", "Invalid Cipher parameters", e4);
            return null;
        }
        byte[] encryptedBytes;
        try {
            encryptedBytes = encryptCipher.doFinal(inputBytes);
        } catch (IllegalBlockSizeException e5) {
            Log.e("EncryptUtils", "Illegal block size", e5);
            return null;
        } catch (BadPaddingException e6) {
            Log.e("EncryptUtils", "Bad padding", e6);
            return null;
        }
        int length = encryptedBytes.length;
        if (prependIv) {
            // For example, 20 input bytes pad to 32 cipher bytes; adding the 16-byte IV gives 48.
            length = cipherBuffer.length + encryptedBytes.length;
            if (outputBuffer.length < length) {
                Log.d("EncryptUtils", "Array needed was larger than default max size: " + length);
                // A larger array is used for this call only; the shared buffer keeps its size.
                outputBuffer = new byte[length];
            }
            System.arraycopy(cipherBuffer, 0, outputBuffer, 0, cipherBuffer.length);
            System.arraycopy(encryptedBytes, 0, outputBuffer, cipherBuffer.length, encryptedBytes.length);
        } else {
            System.arraycopy(encryptedBytes, 0, outputBuffer, 0, encryptedBytes.length);
        }
        // length is passed because the reused buffer is larger than this result.
        return Base64Codec.encode(outputBuffer, length);
    }

    /**
     * Hashing the device id plus a fixed suffix with MD5 gives 16 bytes, so the key is AES-128 and
     * stays stable for a given device id. Values stored under one id do not decrypt under another.
     */
    private static byte[] deriveKey(Context context) {
        String serialNumber = DeviceIdProvider.getDeviceId(context);
        StringBuilder keyMaterial = new StringBuilder(serialNumber);
        keyMaterial.append("KEY_SALT_PLACEHOLDER");
        byte[] md5Bytes = md5(keyMaterial.toString());
        return md5Bytes;
    }

    /**
     * Returns null for null input or when MD5 is not available.
     */
    private static byte[] md5(String input) {
        if (input == null) {
            return null;
        }
        try {
            return MessageDigest.getInstance("MD5").digest(input.getBytes());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
