/*
 * Holds a 32-byte AES key and performs the decryption side of two formats. The first is a buffered
 * AES-GCM-SIV blob whose first WrappedAESKey.LENGTH bytes carry a per-blob key wrapped under this
 * key. The second is a streamed AES-GCM format whose header is a magic int, the wrapped key and a
 * 12-byte nonce. Both paths unwrap the inner key through KeyWrapUtil and then initialize a
 * per-thread Bouncy Castle cipher. Because that cipher object is shared within a thread, a later
 * GCM call on the same thread re-initializes the cipher behind a stream that is still open.
 */
package com.lanrinix.encryption.at.rest.key_management;

import com.lanrinix.encryption.at.rest.lucene.encryption.Utils;
import com.lanrinix.encryption.at.rest.support.ArrayUtil;
import com.lanrinix.encryption.at.rest.support.KeyWrapUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.lucene.util.IOUtils;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.modes.GCMSIVBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.bytes.BytesReference;

public class AESKey {


    private final byte[] keyBytes;
    /**
     * Written as a big-endian int at the start of every stream from encryptingIn or encryptingOut;
     * decryptingIn compares the first four bytes against it to tell encrypted input from plain
     * input.
     */
    public static final int STREAM_MAGIC_BYTES = -281901;
    /**
     * Fixed nonce shared by every GCM-SIV encryption and decryption, so both sides must use it
     * unchanged.
     */
    static final byte[] EMPTY_NONCE = new byte[12];
    /**
     * One GCM-SIV cipher per thread, reset by init before each use; a failure to build it surfaces
     * from get as a RuntimeException.
     */
    static final ThreadLocal<GCMSIVBlockCipher> GCM_SIV_CIPHER_POOL = ThreadLocal.withInitial(() -> {
        try {
            return new GCMSIVBlockCipher(AESEngine.newInstance());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    });

    /**
     * Same per-thread arrangement for plain GCM, used only by the streamed format.
     */
    static final ThreadLocal<GCMModeCipher> GCM_CIPHER_POOL = ThreadLocal.withInitial(() -> {
        try {
            return GCMBlockCipher.newInstance(AESEngine.newInstance());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    });
    static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Rejects null, any length other than 32, and all-zero input; the clone keeps later changes to
     * the caller's array away from this key.
     */
    public AESKey(byte[] keyBytes) {
        Objects.requireNonNull(keyBytes, "keyBytes must not be null");

        if (keyBytes.length != 32) {
            throw new IllegalArgumentException("keyBytes must be 32 bytes long");
        }
        if (ArrayUtil.isAllZeros(keyBytes)) {
            throw new IllegalArgumentException("keyBytes must not be all zeros");
        }
        this.keyBytes = keyBytes.clone();
    }

    /**
     * Random bytes still pass through the constructor's checks.
     */
    public static AESKey random() {
        byte[] keyBytes = new byte[32];
        SECURE_RANDOM.nextBytes(keyBytes);

        return new AESKey(keyBytes);
    }

    /**
     * Example: a 140-byte input splits into 40 wrapped-key bytes and 100 cipher bytes, giving 84
     * plaintext bytes after the 16-byte tag (128 bits); aad must match what encryptWithSiv used.
     */
    public static BytesReference decryptWithSiv(byte[] cipherText, AESKey key, byte[] aad)
        throws NoSuchAlgorithmException, InvalidKeyException, IOException {
        // Only the header is copied; an unwrap failure throws before the cipher is touched.
        WrappedAESKey wrappedAESKey = new WrappedAESKey(Arrays.copyOf(cipherText, WrappedAESKey.LENGTH));
        AESKey unWrappedKey = key.unwrapAESKey(wrappedAESKey);

        var gcmsivBlockCipher = GCM_SIV_CIPHER_POOL.get();

        gcmsivBlockCipher.init(false,
            new AEADParameters(new KeyParameter(unWrappedKey.bytes()), 128, EMPTY_NONCE, aad));

        // The slice skips the wrapped-key header so only ciphertext and tag reach the cipher.
        BytesReference bytesArray = new BytesArray(cipherText);
        CipherInputStream in = new CipherInputStream(
            bytesArray.slice(WrappedAESKey.LENGTH, bytesArray.length() - WrappedAESKey.LENGTH)
                .streamInput(),
            gcmsivBlockCipher);

        // The whole plaintext is buffered here, and the tag is checked during this read.
        return new BytesArray(in.readAllBytes());
    }

    /**
     * Reads the header in the order encryptingIn and encryptingOut write it. On a magic mismatch
     * it returns the callable's stream, or null when no callable is given; IOExceptions from the
     * callable pass through and other exceptions are wrapped.
     */
    public static InputStream decryptingIn(InputStream in, AESKey key,
        Callable<InputStream> unencryptedIn)
        throws NoSuchAlgorithmException, InvalidKeyException, IOException {
        Objects.requireNonNull(in, "in must not be null");
        Objects.requireNonNull(key, "key must not be null");

        var gcmBlockCipher = GCM_CIPHER_POOL.get();

        var magic = new byte[Integer.BYTES]; // STREAM_MAGIC_BYTES
        var wrappedKey = new byte[WrappedAESKey.LENGTH];
        var nonce = new byte[12]; // GCM nonce is 12 bytes

        // readNBytes can return fewer bytes at end of stream, leaving the rest of magic zero.
        in.readNBytes(magic, 0, magic.length);

        if (Utils.bytesBEToInt(magic) != STREAM_MAGIC_BYTES) {
            // The partly consumed input is closed because the fallback stream comes fresh from the
            // callable.
            IOUtils.closeWhileHandlingException(in);

            if (unencryptedIn == null) {
                return null;
            }

            try {
                return unencryptedIn.call();
            } catch (IOException e) {
                throw e; // pass through IOExceptions
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        in.readNBytes(wrappedKey, 0, wrappedKey.length);
        in.readNBytes(nonce, 0, nonce.length);

        AESKey unWrappedKey = key.unwrapAESKey(new WrappedAESKey(wrappedKey));
        // The nonce comes from the header and no aad is used; the tag is verified as the returned
        // stream reaches its end.
        gcmBlockCipher.init(false,
            new AEADParameters(new KeyParameter(unWrappedKey.bytes()), 128, nonce, null));

        return new CipherInputStream(in, gcmBlockCipher);
    }

    public byte[] bytes() {
        // Returns a copy so callers cannot alter this key.
        return keyBytes.clone();
    }

    /**
     * Pairs a fresh random key with its form wrapped under this key; the pair drives
     * WrappedAESKeyContainer's encryption methods.
     */
    public WrappedAESKeyContainer newRandomWrapped()
        throws IllegalBlockSizeException, InvalidKeyException {
        AESKey toWrap = AESKey.random();
        return new WrappedAESKeyContainer(toWrap, KeyWrapUtil.encrypt(toWrap, this));
    }

    public AESKey unwrapAESKey(WrappedAESKey wrappedAESKey)
        throws NoSuchAlgorithmException, InvalidKeyException {
        return KeyWrapUtil.decrypt(wrappedAESKey, this);
    }

    public Key asSecretKeySpec() {
        return new SecretKeySpec(keyBytes, "AES");
    }
}
