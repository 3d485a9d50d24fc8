package com.lanrinix.encryption.at.rest.support;

import com.lanrinix.encryption.at.rest.key_management.AESKey;
import com.lanrinix.encryption.at.rest.key_management.WrappedAESKey;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * AES key wrap of one 256-bit AES key with another, as lucene.encryption.KeyWrapUtil does it for
 * file keys: 32 key bytes wrap to the 40 bytes of a WrappedAESKey.
 */
public final class KeyWrapUtil {

    private KeyWrapUtil() {
    }

    /**
     * Each thread keeps its own cipher because Cipher is not thread-safe.
     */
    private static final ThreadLocal<Cipher> CIPHER_POOL = ThreadLocal.withInitial(() -> {
        try {
            return Cipher.getInstance("AESWrap_256", "SunJCE");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | NoSuchProviderException e) {
            throw new RuntimeException(e);
        }
    });

    public static WrappedAESKey encrypt(AESKey toWrap, AESKey wrappingKey) throws InvalidKeyException, IllegalBlockSizeException {
        Cipher wrapper = CIPHER_POOL.get();
        wrapper.init(Cipher.WRAP_MODE, wrappingKey.asSecretKeySpec());
        return new WrappedAESKey(wrapper.wrap(toWrap.asSecretKeySpec()));
    }

    /**
     * Fails with InvalidKeyException when the integrity check fails, e.g. under another wrapping key.
     */
    public static AESKey decrypt(WrappedAESKey wrappedAESKey, AESKey wrappingKey) throws InvalidKeyException, NoSuchAlgorithmException {
        Cipher wrapper = CIPHER_POOL.get();
        wrapper.init(Cipher.UNWRAP_MODE, wrappingKey.asSecretKeySpec());
        return new AESKey(wrapper.unwrap(wrappedAESKey.bytes(), "AES", Cipher.SECRET_KEY).getEncoded());
    }
}
