/*
 * Wraps and unwraps a per-file AES key with the directory key using the JCE AES key-wrap cipher.
 * Footer.writeTo stores the wrapped bytes, and Footer.readFrom turns them back into a FileKey
 * after its MAC check.
 */
package com.lanrinix.encryption.at.rest.lucene.encryption;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

final class KeyWrapUtil {

    private KeyWrapUtil() {
    };

    /**
     * One cipher per thread, re-initialised on each call; AESWrap_256 needs a 32-byte directory
     * key, or init throws InvalidKeyException.
     */
    private static final ThreadLocal<Cipher> CIPHER_POOL = ThreadLocal.withInitial(() -> {
        try {
            return Cipher.getInstance("AESWrap_256", "SunJCE");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException(e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(e);
        }
    });

    public static byte[] encrypt(EncryptionMode.FileKey fileKey, DirectoryKey directoryKey) throws InvalidKeyException, IllegalBlockSizeException {
        Cipher wrapper = CIPHER_POOL.get();
        wrapper.init(Cipher.WRAP_MODE, directoryKey.asSecretKeySpec());
        return wrapper.wrap(fileKey.asSecretKeySpec());
    }

    public static EncryptionMode.FileKey decrypt(byte[] encryptedFileKey, DirectoryKey directoryKey)
            throws InvalidKeyException, NoSuchAlgorithmException {
        Cipher wrapper = CIPHER_POOL.get();
        wrapper.init(Cipher.UNWRAP_MODE, directoryKey.asSecretKeySpec());
        // The unwrapped key passes through FileKey.fromBytes, which copies it and rejects any
        // length other than 32.
        return EncryptionMode.FileKey.fromBytes(wrapper.unwrap(encryptedFileKey, "AES", Cipher.SECRET_KEY).getEncoded());
    }

}
