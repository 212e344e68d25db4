/*
 * Encrypts and decrypts strings and streams with AES in CBC mode with PKCS5 padding. The 16-byte
 * key is the MD5 digest of a device identifier joined to a fixed suffix. There are two key
 * families: the current one comes from the Android ID, and the legacy one comes from a hardware id
 * and is stored in ParamStore after first use. The string methods reuse ciphers and keys that are
 * created lazily and held in static fields, so they are static synchronized on the class. encrypt
 * and encryptLegacy also take lock while the shared IV and output buffers are in use. Payloads and
 * streams put a random 16-byte IV in front of the ciphertext unless the fixed default IV is
 * chosen, and decryption must be given the same choice.
 */
package app.util2;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import app.diagnostics.FieldDiagnosticLog;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class EncryptUtils {
    /**
     * Fixed IV used whenever a caller passes useDefaultIv. Decryption must use the same 16 bytes,
     * so this IV is never written into the payload.
     */
    private static final byte[] defaultIv = new byte[] {-72, 102, -105, -87, -123, -116, -72, 1, -104, 29, -24, 79, -88, -22, -93, -119};
    /**
     * Shared 100 KiB scratch buffer for encrypt and encryptLegacy. A larger result gets a fresh
     * array instead, and this buffer keeps its size.
     */
    private static final byte[] defaultBuffer;
    /**
     * Shared 16-byte buffer that receives each random IV. It is reused, so its contents hold only
     * until the next encryption that writes to it.
     */
    private static final byte[] ivBuffer;
    /**
     * Created on first use and then re-initialized on every encryptWithKey call. A Cipher keeps
     * state between init and doFinal, which is why the methods that touch it are synchronized.
     */
    private static Cipher encryptCipher;
    private static Cipher decryptCipher;
    /**
     * encryptKey and decryptKey are cached separately from the same deriveKey result and kept for
     * the life of the process once set.
     */
    private static SecretKeySpec encryptKey;
    private static SecretKeySpec decryptKey;
    /**
     * The legacy cipher and key fields follow the same lazy pattern, with keys taken from
     * deriveLegacyKey.
     */
    private static Cipher legacyDecryptCipher;
    private static Cipher legacyEncryptCipher;
    private static SecretKeySpec legacyEncryptKey;
    private static SecretKeySpec legacyDecryptKey;
    /**
     * Guards ivBuffer and defaultBuffer in encrypt and encryptLegacy, in addition to the class
     * monitor those methods already hold.
     */
    private static final Object lock;
    private static final byte[] keyBytes;

    static {
        lock = new Object();
        ivBuffer = new byte[16];
        defaultBuffer = new byte[102400];
        encryptCipher = null;
        encryptKey = null;
        EncryptUtils.legacyEncryptCipher = null;
        EncryptUtils.legacyEncryptKey = null;
        decryptCipher = null;
        decryptKey = null;
        EncryptUtils.legacyDecryptCipher = null;
        EncryptUtils.legacyDecryptKey = null;
        keyBytes = new byte[16];
    }

    public EncryptUtils() {
        super();
    }

    /**
     * Decrypts a Base64 payload made with the current key and returns the plaintext, or null on
     * any failure, each logged. With useDefaultIv false, the IV is in the payload's first 16
     * bytes; a 48-byte payload, for example, yields IV bytes 0 to 15 and 32 bytes of ciphertext.
     */
    public synchronized static String decrypt(Context context, String encoded, boolean useDefaultIv) {
        IvParameterSpec iv;
        if(EncryptUtils.decryptCipher == null) {
            try {
                EncryptUtils.decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            }
            catch(NoSuchAlgorithmException e) {
                FieldDiagnosticLog.errorWithCause("EncryptUtils", "AES encryption not supported", ((Exception)e));
                return null;
            }
            catch(NoSuchPaddingException e) {
                FieldDiagnosticLog.errorWithCause("EncryptUtils", "PKCS5Padding not supported", ((Exception)e));
                return null;
            }
        }

        if(EncryptUtils.decryptKey == null) {
            try {
                // SecretKeySpec rejects a null or empty key with IllegalArgumentException, which
                // is how an MD5 failure in deriveKey shows up here. The 16-byte digest gives an
                // AES-128 key.
                EncryptUtils.decryptKey = new SecretKeySpec(EncryptUtils.deriveKey(context), "AES");
            }
            catch(IllegalArgumentException e) {
                FieldDiagnosticLog.errorWithCause("EncryptUtils", "Error while generating the key", ((Exception)e));
                return null;
            }
        }

        byte[] toDecode = Base64Codec.decode(encoded);
        if(toDecode == null) {
            FieldDiagnosticLog.error("EncryptUtils", "Error decoding: " + encoded);
            return null;
        }

        // Without the default IV, the first 16 bytes of the payload are the IV
        int start = 0;
        if(useDefaultIv) {
            iv = new IvParameterSpec(EncryptUtils.defaultIv);
        }
        else {
            // A payload shorter than one IV cannot hold any ciphertext, so the call returns null
            // without logging.
            if(toDecode.length < 16) {
                return null;
            }

            iv = new IvParameterSpec(toDecode, 0, 16);
            start = 16;
        }

        try {
            // Mode 2 is Cipher.DECRYPT_MODE. Re-initializing on every call resets the shared
            // cipher, so no state carries over from an earlier payload.
            EncryptUtils.decryptCipher.init(2, EncryptUtils.decryptKey, iv);
        }
        catch(InvalidKeyException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "Invalid key", ((Exception)e));
            return null;
        }
        catch(InvalidAlgorithmParameterException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "Invalid Cipher parameters", ((Exception)e));
            return null;
        }

        try {
            // Only the bytes after the IV are decrypted. A ciphertext length that is not a
            // multiple of 16 raises IllegalBlockSizeException, and a wrong key or IV usually
            // surfaces as BadPaddingException. The bytes become a String in the platform default
            // charset, matching getBytes() during encryption.
            return new String(EncryptUtils.decryptCipher.doFinal(toDecode, start, toDecode.length - start));
        }
        catch(IllegalBlockSizeException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "Illegal block size", ((Exception)e));
            return null;
        }
        catch(BadPaddingException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "Bad padding", ((Exception)e));
            return null;
        }
    }

    /**
     * Same steps as decrypt, but with the legacy key and its own cached cipher; it reads payloads
     * written by encryptLegacy.
     */
    public synchronized static String decryptLegacy(Context context, String encoded, boolean useDefaultIv) {
        IvParameterSpec iv;
        if(EncryptUtils.legacyDecryptCipher == null) {
            try {
                EncryptUtils.legacyDecryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            }
            catch(NoSuchAlgorithmException e) {
                FieldDiagnosticLog.errorWithCause("EncryptUtils", "AES encryption not supported", ((Exception)e));
                return null;
            }
            catch(NoSuchPaddingException e) {
                FieldDiagnosticLog.errorWithCause("EncryptUtils", "PKCS5Padding not supported", ((Exception)e));
                return null;
            }
        }

        if(EncryptUtils.legacyDecryptKey == null) {
            try {
                // The first call here may compute and store the legacy key through
                // deriveLegacyKey.
                EncryptUtils.legacyDecryptKey = new SecretKeySpec(EncryptUtils.deriveLegacyKey(context), "AES");
            }
            catch(IllegalArgumentException e) {
                FieldDiagnosticLog.errorWithCause("EncryptUtils", "Error while generating the key", ((Exception)e));
                return null;
            }
        }

        byte[] toDecode = Base64Codec.decode(encoded);
        if(toDecode == null) {
            FieldDiagnosticLog.error("EncryptUtils", "Error decoding: " + encoded);
            return null;
        }

        // Without the default IV, the first 16 bytes of the payload are the IV
        int start = 0;
        if(useDefaultIv) {
            iv = new IvParameterSpec(EncryptUtils.defaultIv);
        }
        else {
            if(toDecode.length < 16) {
                return null;
            }

            iv = new IvParameterSpec(toDecode, 0, 16);
            start = 16;
        }

        try {
            EncryptUtils.legacyDecryptCipher.init(2, EncryptUtils.legacyDecryptKey, iv);
        }
        catch(InvalidKeyException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "Invalid key", ((Exception)e));
            return null;
        }
        catch(InvalidAlgorithmParameterException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "Invalid Cipher parameters", ((Exception)e));
            return null;
        }

        try {
            return new String(EncryptUtils.legacyDecryptCipher.doFinal(toDecode, start, toDecode.length - start));
        }
        catch(IllegalBlockSizeException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "Illegal block size", ((Exception)e));
            return null;
        }
        catch(BadPaddingException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "Bad padding", ((Exception)e));
            return null;
        }
    }

    /**
     * Encrypts with the current key using the shared buffers. Holding lock stops another caller
     * from overwriting ivBuffer or defaultBuffer before the result is encoded.
     */
    public synchronized static String encrypt(Context context, String bufferString, boolean useDefaultIv) {
        synchronized(EncryptUtils.lock) {
            return EncryptUtils.encryptWithBuffers(context, bufferString, useDefaultIv, EncryptUtils.ivBuffer, EncryptUtils.defaultBuffer);
        }
    }

    /**
     * Lets a caller supply its own IV and output buffers. When useDefaultIv is false, ivOutbuffer
     * should be 16 bytes, because its whole length becomes the IV and is copied in front of the
     * ciphertext; any other length fails at cipher init and returns null.
     */
    public synchronized static String encryptWithBuffers(Context context, String bufferString, boolean useDefaultIv, byte[] ivOutbuffer, byte[] outBuffer) {
        if(EncryptUtils.encryptKey == null) {
            try {
                EncryptUtils.encryptKey = new SecretKeySpec(EncryptUtils.deriveKey(context), "AES");
            }
            catch(IllegalArgumentException e) {
                FieldDiagnosticLog.errorWithCause("EncryptUtils", "Error while generating the key", ((Exception)e));
                return null;
            }
        }

        return EncryptUtils.encryptWithKey(context, bufferString, useDefaultIv, ivOutbuffer, outBuffer, EncryptUtils.encryptKey);
    }

    /**
     * Returns Base64 of either the ciphertext alone (default IV) or the 16-byte random IV followed
     * by the ciphertext, or null on any failure. The key is passed in, but this method still
     * shares the cached encryptCipher.
     */
    public synchronized static String encryptWithKey(Context context, String bufferString, boolean useDefaultIv, byte[] ivOutbuffer, byte[] outBuffer, SecretKeySpec encryptKey) {
        if(bufferString == null) {
            FieldDiagnosticLog.error("EncryptUtils", "bufferString is null");
            return null;
        }

        // Uses the platform default charset, which decrypt relies on when it rebuilds the String.
        byte[] buffer = bufferString.getBytes();
        if(EncryptUtils.encryptCipher == null) {
            try {
                EncryptUtils.encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            }
            catch(NoSuchAlgorithmException e) {
                FieldDiagnosticLog.errorWithCause("EncryptUtils", "AES encryption not supported", ((Exception)e));
                return null;
            }
            catch(NoSuchPaddingException e) {
                FieldDiagnosticLog.errorWithCause("EncryptUtils", "PKCS5Padding not supported", ((Exception)e));
                return null;
            }
        }

        boolean addIv = false;
        IvParameterSpec ivParams = null;
        if(useDefaultIv) {
            ivParams = new IvParameterSpec(EncryptUtils.defaultIv);
        }
        else {
            // A new SecureRandom fills the caller's buffer, so the IV can also be read from there
            // after the call.
            new SecureRandom().nextBytes(ivOutbuffer);
            ivParams = new IvParameterSpec(ivOutbuffer);
            addIv = true;
        }

        try {
            // Mode 1 is Cipher.ENCRYPT_MODE.
            EncryptUtils.encryptCipher.init(1, encryptKey, ivParams);
        }
        catch(InvalidKeyException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "Invalid key", ((Exception)e));
            return null;
        }
        catch(InvalidAlgorithmParameterException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "Invalid Cipher parameters", ((Exception)e));
            return null;
        }

        int total = 0;
        try {
            // PKCS5 padding always adds 1 to 16 bytes, so a 20-byte input gives 32 bytes of
            // ciphertext and a 32-byte input gives 48.
            byte[] encryptedData = EncryptUtils.encryptCipher.doFinal(buffer);
            total = encryptedData.length;
            // A random IV is prepended to the ciphertext
            if(addIv) {
                // With the IV in front, 32 ciphertext bytes become a 48-byte payload.
                total = encryptedData.length + ivOutbuffer.length;
                if(outBuffer.length < total) {
                    FieldDiagnosticLog.debug("EncryptUtils", "Array needed was larger than default max size: " + total);
                    // Only the local reference is replaced; the caller's buffer or the shared
                    // buffer keeps its size, so every oversized payload allocates again.
                    outBuffer = new byte[total];
                }

                System.arraycopy(ivOutbuffer, 0, outBuffer, 0, ivOutbuffer.length);
                System.arraycopy(encryptedData, 0, outBuffer, ivOutbuffer.length, encryptedData.length);
            }
            else {
                if(outBuffer.length < total) {
                    outBuffer = new byte[total];
                }

                System.arraycopy(encryptedData, 0, outBuffer, 0, encryptedData.length);
            }
        }
        catch(IllegalBlockSizeException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "Illegal block size", ((Exception)e));
            return null;
        }
        catch(BadPaddingException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "Bad padding", ((Exception)e));
            return null;
        }

        // total is how many leading bytes of outBuffer this call filled. A reused buffer may hold
        // older data beyond that point.
        return Base64Codec.encode(outBuffer, total);
    }

    /**
     * Legacy counterpart of encrypt; it shares the same buffers and lock.
     */
    public synchronized static String encryptLegacy(Context context, String bufferString, boolean useDefaultIv) {
        synchronized(EncryptUtils.lock) {
            return EncryptUtils.encryptLegacyWithBuffers(context, bufferString, useDefaultIv, EncryptUtils.ivBuffer, EncryptUtils.defaultBuffer);
        }
    }

    /**
     * Same steps as encryptWithKey, but with the cached legacy cipher and legacy key, so its
     * output is read back by decryptLegacy.
     */
    public synchronized static String encryptLegacyWithBuffers(Context context, String bufferString, boolean useDefaultIv, byte[] ivOutbuffer, byte[] outBuffer) {
        if(bufferString == null) {
            FieldDiagnosticLog.error("EncryptUtils", "bufferString is null");
            return null;
        }

        byte[] buffer = bufferString.getBytes();
        if(EncryptUtils.legacyEncryptCipher == null) {
            try {
                EncryptUtils.legacyEncryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            }
            catch(NoSuchAlgorithmException e) {
                FieldDiagnosticLog.errorWithCause("EncryptUtils", "AES encryption not supported", ((Exception)e));
                return null;
            }
            catch(NoSuchPaddingException e) {
                FieldDiagnosticLog.errorWithCause("EncryptUtils", "PKCS5Padding not supported", ((Exception)e));
                return null;
            }
        }

        if(EncryptUtils.legacyEncryptKey == null) {
            try {
                EncryptUtils.legacyEncryptKey = new SecretKeySpec(EncryptUtils.deriveLegacyKey(context), "AES");
            }
            catch(IllegalArgumentException e) {
                FieldDiagnosticLog.errorWithCause("EncryptUtils", "Error while generating the key", ((Exception)e));
                return null;
            }
        }

        boolean addIv = false;
        IvParameterSpec ivParams = null;
        if(useDefaultIv) {
            ivParams = new IvParameterSpec(EncryptUtils.defaultIv);
        }
        else {
            new SecureRandom().nextBytes(ivOutbuffer);
            ivParams = new IvParameterSpec(ivOutbuffer);
            addIv = true;
        }

        try {
            EncryptUtils.legacyEncryptCipher.init(1, EncryptUtils.legacyEncryptKey, ivParams);
        }
        catch(InvalidKeyException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "Invalid key", ((Exception)e));
            return null;
        }
        catch(InvalidAlgorithmParameterException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "Invalid Cipher parameters", ((Exception)e));
            return null;
        }

        int total = 0;
        try {
            byte[] encryptedData = EncryptUtils.legacyEncryptCipher.doFinal(buffer);
            total = encryptedData.length;
            // A random IV is prepended to the ciphertext
            if(addIv) {
                total = encryptedData.length + ivOutbuffer.length;
                if(outBuffer.length < total) {
                    FieldDiagnosticLog.debug("EncryptUtils", "Array needed was larger than default max size: " + total);
                    outBuffer = new byte[total];
                }

                System.arraycopy(ivOutbuffer, 0, outBuffer, 0, ivOutbuffer.length);
                System.arraycopy(encryptedData, 0, outBuffer, ivOutbuffer.length, encryptedData.length);
            }
            else {
                if(outBuffer.length < total) {
                    outBuffer = new byte[total];
                }

                System.arraycopy(encryptedData, 0, outBuffer, 0, encryptedData.length);
            }
        }
        catch(IllegalBlockSizeException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "Illegal block size", ((Exception)e));
            return null;
        }
        catch(BadPaddingException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "Bad padding", ((Exception)e));
            return null;
        }

        return Base64Codec.encode(outBuffer, total);
    }

    /**
     * The current key is the MD5 of the Android ID with a fixed suffix appended, so a different ID
     * gives a different key. It is 16 bytes, or null if MD5 is unavailable.
     */
    private static byte[] deriveKey(Context context) {
        StringBuilder deviceName = new StringBuilder(FileUtility.getDeviceAndroidId(context));
        deviceName.append("NsenScred");
        return EncryptUtils.md5(deviceName.toString());
    }

    // The legacy key is derived once from the hardware id and then kept in the settings
    private static byte[] deriveLegacyKey(Context context) {
        // A stored key wins. A new one is computed from the hardware id and saved only when none
        // is stored or the stored one fails to decode, so a later hardware id change leaves the
        // key as it is.
        byte[] keyToReturn = null;
        ParamStore settings = ParamStore.getInstance();
        String oldKeyName = "old_key";
        String oldKeyString = settings.getString(context, oldKeyName);
        if(oldKeyString != null) {
            keyToReturn = Base64Codec.decode(oldKeyString);
        }

        if(keyToReturn == null) {
            StringBuilder oldDeviceId = new StringBuilder(LegacyUtility.getInstance().getHardwareId(context, true));
            oldDeviceId.append("NsenScred");
            keyToReturn = EncryptUtils.md5(oldDeviceId.toString());
            String base64KeyToStore = Base64Codec.encode(keyToReturn);
            settings.setStringValue(context, oldKeyName, base64KeyToStore);
            // Logs only the setting name, not the key.
            FieldDiagnosticLog.debug("EncryptUtils", oldKeyName);
        }

        return keyToReturn;
    }

    /**
     * Returns the 16-byte MD5 digest of the string's default-charset bytes, or null for null input
     * or when no MD5 provider exists.
     */
    private static byte[] md5(String toMd5) {
        byte[] result = null;
        if(toMd5 != null) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] toDigest = toMd5.getBytes();
                result = md.digest(toDigest);
            }
            catch(NoSuchAlgorithmException e) {
                // No MD5 provider: no key
                result = null;
            }
        }

        return result;
    }

    /**
     * Reads the 16-byte IV from the front of the stream, then wraps the rest in a
     * CipherInputStream with the current key; it reads what openEncryptStream writes. Setup
     * failures throw SecurityException, and a stream shorter than 16 bytes throws IOException from
     * readIv. Each call makes its own cipher, so streams share no state and do not need the class
     * lock.
     */
    public static InputStream openDecryptStream(Context context, InputStream inputStream) throws IOException {
        Cipher decryptCipher;
        try {
            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        }
        catch(NoSuchAlgorithmException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "AES encryption not supported", ((Exception)e));
            throw new SecurityException();
        }
        catch(NoSuchPaddingException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "PKCS5Padding not supported", ((Exception)e));
            throw new SecurityException();
        }

        byte[] ivBytes = new byte[16];
        // The IV is consumed before wrapping, so the CipherInputStream starts at the first
        // ciphertext byte.
        EncryptUtils.readIv(inputStream, ivBytes);
        IvParameterSpec ivp = new IvParameterSpec(ivBytes);
        SecretKeySpec skey = null;
        try {
            skey = new SecretKeySpec(EncryptUtils.deriveKey(context), "AES");
        }
        catch(IllegalArgumentException e) {
            FieldDiagnosticLog.error("EncryptUtils", "Error while generating the key");
            throw new SecurityException();
        }

        try {
            decryptCipher.init(2, skey, ivp);
        }
        catch(InvalidKeyException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "Invalid key", ((Exception)e));
            throw new SecurityException();
        }
        catch(InvalidAlgorithmParameterException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "Invalid Cipher parameters", ((Exception)e));
            throw new SecurityException();
        }

        return new CipherInputStream(inputStream, decryptCipher);
    }

    /**
     * Legacy-key reader for streams laid out as IV then ciphertext. Unlike openDecryptStream, it
     * returns null when the cipher or key cannot be made. It also derives the key before reading,
     * so those failures leave the stream unread; init failures still throw SecurityException.
     */
    public static InputStream openLegacyDecryptStream(Context context, InputStream inputStream) throws IOException {
        Cipher decryptCipher;
        try {
            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        }
        catch(NoSuchAlgorithmException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "AES encryption not supported", ((Exception)e));
            return null;
        }
        catch(NoSuchPaddingException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "PKCS5Padding not supported", ((Exception)e));
            return null;
        }

        SecretKeySpec skey = null;
        try {
            skey = new SecretKeySpec(EncryptUtils.deriveLegacyKey(context), "AES");
        }
        catch(IllegalArgumentException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "Error while generating the key", ((Exception)e));
            return null;
        }

        byte[] ivBytes = new byte[16];
        EncryptUtils.readIv(inputStream, ivBytes);
        IvParameterSpec ivp = new IvParameterSpec(ivBytes);
        try {
            decryptCipher.init(2, skey, ivp);
        }
        catch(InvalidKeyException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "Invalid key", ((Exception)e));
            throw new SecurityException();
        }
        catch(InvalidAlgorithmParameterException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "Invalid Cipher parameters", ((Exception)e));
            throw new SecurityException();
        }

        return new CipherInputStream(inputStream, decryptCipher);
    }

    /**
     * Loops because read may return fewer bytes than asked. It either fills all of ivBytes or
     * throws IOException when the stream ends first.
     */
    private static void readIv(InputStream inputStream, byte[] ivBytes) throws IOException {
        int ivRead = 0;
        while(ivRead < ivBytes.length) {
            int n = inputStream.read(ivBytes, ivRead, ivBytes.length - ivRead);
            if(n < 0) {
                throw new IOException("Stream ended before the IV was read");
            }
            ivRead += n;
        }
    }

    /**
     * Writes a random 16-byte IV to outputStream, then returns a CipherOutputStream that encrypts
     * with the current key. The final padded block is written only when the returned stream is
     * closed. A key or init failure throws SecurityException after the IV has already been
     * written.
     */
    public static OutputStream openEncryptStream(Context context, OutputStream outputStream) throws IOException {
        Cipher encryptCipher;
        try {
            encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        }
        catch(NoSuchAlgorithmException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "AES encryption not supported", ((Exception)e));
            throw new SecurityException();
        }
        catch(NoSuchPaddingException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "PKCS5Padding not supported", ((Exception)e));
            throw new SecurityException();
        }

        SecureRandom r = new SecureRandom();
        byte[] iv = new byte[16];
        r.nextBytes(iv);
        IvParameterSpec ivp = new IvParameterSpec(iv);
        // The IV goes out unencrypted ahead of the ciphertext, where openDecryptStream reads it.
        outputStream.write(iv);
        SecretKeySpec skey = null;
        try {
            skey = new SecretKeySpec(EncryptUtils.deriveKey(context), "AES");
        }
        catch(IllegalArgumentException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "Error while generating the key", ((Exception)e));
            throw new SecurityException();
        }

        try {
            encryptCipher.init(1, skey, ivp);
        }
        catch(InvalidKeyException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "Invalid key", ((Exception)e));
            throw new SecurityException();
        }
        catch(InvalidAlgorithmParameterException e) {
            FieldDiagnosticLog.errorWithCause("EncryptUtils", "Invalid Cipher parameters", ((Exception)e));
            throw new SecurityException();
        }

        return new CipherOutputStream(outputStream, encryptCipher);
    }
}
