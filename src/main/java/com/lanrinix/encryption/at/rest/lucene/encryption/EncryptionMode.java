/*
 * Defines the per-chunk cipher modes used to encrypt file data: AES-GCM with a 16-byte tag per
 * chunk, AES-CTR with no tag, and a pass-through mode that only copies bytes. Each mode holds a
 * validated chunk size and an int id (MODE_BYTES) that the footer stores, and fromModeBytes turns
 * that id back into a mode when a file is read. A caller passes a FileKey and a zero-based chunk
 * index to encrypt or decrypt; the mode derives the IV from the chunk index alone, so decryption
 * needs no stored nonce. Both cipher modes use per-thread Cipher instances that are re-initialised
 * on every call.
 */
package com.lanrinix.encryption.at.rest.lucene.encryption;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class EncryptionMode {

    /**
     * Shared source of randomness for FileKey.random(); it is static, so every new file key in the
     * process draws from this one generator.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Cipher objects are not thread-safe, so each thread lazily gets its own GCM instance from the
     * SunJCE provider and keeps it. If the algorithm or provider is missing, the first get() on
     * that thread throws a RuntimeException wrapping the cause.
     */
    private static final ThreadLocal<Cipher> JCE_GCM_CIPHER_POOL = ThreadLocal.withInitial(() -> {
        try {
            return Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
        } catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException e) {
            throw new RuntimeException(e);
        }
    });

    /**
     * Per-thread CTR instance, kept on each thread for the same reason as the GCM pool above.
     */
    private static final ThreadLocal<Cipher> JCE_CTR_CIPHER_POOL = ThreadLocal.withInitial(() -> {
        try {
            return Cipher.getInstance("AES/CTR/NoPadding", "SunJCE");
        } catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException e) {
            throw new RuntimeException(e);
        }
    });

    /**
     * AES GCM and AES CTR modes with a chunk size of 512 KB.
     */
    static EncryptionMode Gcm512k = new JCEAESGcmMode(512 * 1024);
    static EncryptionMode Ctr512k = new JCEAESCtrMode(512 * 1024);

    /**
     * Rebuilds a mode from the id read out of a file footer, together with the stored chunk size,
     * which the new mode's constructor validates again. An id that matches none of the three
     * MODE_BYTES constants throws IllegalArgumentException.
     */
    public static EncryptionMode fromModeBytes(int modeBytes, int chunkSize) {
        if (modeBytes == JCEAESGcmMode.MODE_BYTES) {
            return new JCEAESGcmMode(chunkSize);

        } else if (modeBytes == NullMode.MODE_BYTES) {
            return new NullMode(chunkSize);

        } else if (modeBytes == JCEAESCtrMode.MODE_BYTES) {
            return new JCEAESCtrMode(chunkSize);
        } else {
            throw new IllegalArgumentException("Unknown mode bytes: " + modeBytes);
        }
    }

    protected EncryptionMode() {
    }

    public static int maxChunkSize() {
        return 8 * 1024 * 1024;
    }

    public static int minChunkSize() {
        return 8 * 1024;
    }

    /**
     * Both bounds are inclusive: 8192 and 8388608 pass, while 8191 or 8388609 throw. The 512 KB
     * presets (524288) fall inside this range.
     */
    public static void validateChunkSize(int chunkSize) {
        if (chunkSize < minChunkSize()) {
            throw new IllegalArgumentException("Chunk size must be at least 8KB for AES GCM or CTR mode");
        }
        if (chunkSize > maxChunkSize()) {
            throw new IllegalArgumentException("Chunk size must be at most 8Mb for AES GCM or CTR mode");
        }
    }

    /**
     * Builds the IV for one chunk from its index alone, so decrypt can rebuild the same IV from
     * the chunk number.
     */
    public abstract Nonce newNonce(final long chunk);

    /**
     * Encrypts length bytes of data from offset into out at outOffset and returns the number of
     * bytes written. That is length plus getTagLength(), so out must have room for both.
     */
    public abstract int encrypt(final FileKey fileKey, final byte[] data, final int offset, final int length, final long chunk, final byte[] out,
            final int outOffset) throws Exception;

    /**
     * Decrypts the remaining bytes of in into out for the given chunk and returns the number of
     * bytes written to out. The chunk index must be the one used at encryption, because it fixes
     * the IV.
     */
    public abstract int decrypt(final FileKey fileKey, final ByteBuffer in, final ByteBuffer out, final long chunk) throws Exception;

    public abstract int getTagLength();

    public abstract int getChunkSize();

    public abstract int getModeBytes();

    /**
     * Tells the footer where tags live. None of the three modes here override this, so the footer
     * MAC always covers the tags laid out at the end of the file.
     */
    public TagStrategy getTagStrategy() {
        return TagStrategy.APPEND_TO_END;
    }

    /**
     * Size of one encrypted chunk as stored, for example 524288 + 16 = 524304 for Gcm512k, and
     * 524288 for Ctr512k.
     */
    public final int getChunkTagSize() {
        return getChunkSize() + getTagLength();
    }

    /**
     * Per-file 256-bit AES key. It can only be created through fromBytes or random, which ensures
     * it is exactly 32 bytes and a private copy.
     */
    static final class FileKey {

        private final byte[] key;

        /**
         * Stores the array as given; the copy is made by fromBytes, the only caller.
         */
        private FileKey(byte[] key) {
            // 256 bit encryption key
            this.key = key;
        }

        /**
         * Rejects null and any length other than 32. It clones the input so later changes to the
         * caller's array cannot alter the key.
         */
        static FileKey fromBytes(byte[] bytes) {
            if (bytes == null || bytes.length != 32) {
                throw new IllegalArgumentException("FileKey must be 32 bytes long for AES/GCM mode");
            } else {
                return new FileKey(bytes.clone());
            }
        }

        /**
         * Fills 32 fresh bytes from SECURE_RANDOM. The array is then cloned again by fromBytes.
         */
        static FileKey random() {
            final byte[] fileKeyBytes = new byte[32];
            SECURE_RANDOM.nextBytes(fileKeyBytes);
            return FileKey.fromBytes(fileKeyBytes);
        }

        /**
         * Builds a new key spec on each call; callers use it to init ciphers and for key wrapping.
         */
        SecretKeySpec asSecretKeySpec() {
            return new SecretKeySpec(key, "AES");
        }
    }

    /**
     * Lets each mode supply its own parameter spec type to Cipher.init: GCM, IV, or none.
     */
    interface Nonce {
        AlgorithmParameterSpec asAlgorithmParameterSpec();
    }

    /**
     * GCM parameters for one chunk, built from the chunk index through Utils.longToPaddedBytesBE.
     */
    static final class GcmNonce implements Nonce {
        private final byte[] value;

        GcmNonce(long chunk) {
            // Throws IndexOutOfBoundsException for a negative chunk index (or Long.MAX_VALUE)
            // before any IV is built.
            Objects.checkIndex(chunk, Long.MAX_VALUE);
            this.value = Utils.longToPaddedBytesBE(chunk, 4);
        }

        public AlgorithmParameterSpec asAlgorithmParameterSpec() {
            // Tag length of 128 bits, which must agree with getTagLength() of JCEAESGcmMode (16
            // bytes). Otherwise the footer tag offsets and chunk sizes would be wrong.
            return new GCMParameterSpec(128, value);
        }

        @Override
        public String toString() {
            return "GcmNonce{" + "value=" + Arrays.toString(value) + '}';
        }
    }

    /**
     * CTR initial counter block for one chunk, built from the chunk index through
     * Utils.longToPaddedBytesBE.
     */
    static final class CtrNonce implements Nonce {
        private final byte[] value;

        CtrNonce(long chunk) {
            // Same negative-index check as the GCM nonce.
            Objects.checkIndex(chunk, Long.MAX_VALUE);
            this.value = Utils.longToPaddedBytesBE(chunk, 8);
        }

        public AlgorithmParameterSpec asAlgorithmParameterSpec() {
            return new IvParameterSpec(value);
        }

        @Override
        public String toString() {
            return "CtrNonce{" + "value=" + Arrays.toString(value) + '}';
        }
    }

    /**
     * JCE compatible mode
     * 
     *         GCM-AES is an authenticated encryption algorithm designed to provide both data authenticity (integrity) and confidentiality.
     *         Each chunk gets a 128-bit authentication tag.
     */
    public static final class JCEAESGcmMode extends EncryptionMode {

        private final int chunkSize;

        final static int MODE_BYTES = 936237269;

        public JCEAESGcmMode(int chunkSize) {
            // Rejects sizes outside 8 KB–8 MB, so a footer with a bad chunk size fails here when
            // fromModeBytes rebuilds the mode.
            EncryptionMode.validateChunkSize(chunkSize);
            this.chunkSize = chunkSize;
        }

        public EncryptionMode.Nonce newNonce(long chunk) {
            return new GcmNonce(chunk);
        }

        /**
         * Re-initialises this thread's cipher with the file key and the chunk's IV, then encrypts
         * in one doFinal call. GCM appends the 16-byte tag, so the return value is length + 16.
         */
        public int encrypt(FileKey fileKey, byte[] data, int offset, int length, long chunk, byte[] out, int outOffset) throws Exception {
            Cipher cipher = JCE_GCM_CIPHER_POOL.get();
            cipher.init(Cipher.ENCRYPT_MODE, fileKey.asSecretKeySpec(), newNonce(chunk).asAlgorithmParameterSpec());
            return cipher.doFinal(data, offset, length, out, outOffset);
        }

        /**
         * The input must hold the ciphertext followed by its 16-byte tag. doFinal checks the tag
         * and throws AEADBadTagException on a mismatch, so altered data is rejected rather than
         * returned; on success it returns the plaintext length.
         */
        public int decrypt(FileKey fileKey, ByteBuffer in, ByteBuffer out, long chunk) throws Exception {
            Cipher cipher = JCE_GCM_CIPHER_POOL.get();
            cipher.init(Cipher.DECRYPT_MODE, fileKey.asSecretKeySpec(), newNonce(chunk).asAlgorithmParameterSpec());
            return cipher.doFinal(in, out);
        }

        public int getTagLength() {
            // 128 bits
            return 16;
        }

        public int getChunkSize() {
            return chunkSize;
        }

        public int getModeBytes() {
            return MODE_BYTES;
        }
    }

    /**
     * JCE compatible mode
     * 
     *         AES-CTR is a symmetric encryption mode without authentication, so no tag is produced.
     * 
     */
    public static final class JCEAESCtrMode extends EncryptionMode {

        private final int chunkSize;

        final static int MODE_BYTES = 871016619;

        public JCEAESCtrMode(int chunkSize) {
            EncryptionMode.validateChunkSize(chunkSize);
            this.chunkSize = chunkSize;
        }

        public EncryptionMode.Nonce newNonce(long chunk) {
            return new CtrNonce(chunk);
        }

        public int encrypt(FileKey fileKey, byte[] data, int offset, int length, long chunk, byte[] out, int outOffset) throws Exception {
            // CTR output has the same length as the input, so the return value equals length.
            Cipher cipher = JCE_CTR_CIPHER_POOL.get();
            cipher.init(Cipher.ENCRYPT_MODE, fileKey.asSecretKeySpec(), newNonce(chunk).asAlgorithmParameterSpec());
            return cipher.doFinal(data, offset, length, out, outOffset);
        }

        public int decrypt(FileKey fileKey, ByteBuffer in, ByteBuffer out, long chunk) throws Exception {
            Cipher cipher = JCE_CTR_CIPHER_POOL.get();
            cipher.init(Cipher.DECRYPT_MODE, fileKey.asSecretKeySpec(), newNonce(chunk).asAlgorithmParameterSpec());
            return cipher.doFinal(in, out);
        }

        public int getTagLength() {
            // no tag using aes-ctr
            return 0;
        }

        public int getChunkSize() {
            return chunkSize;
        }

        public int getModeBytes() {
            return MODE_BYTES;
        }
    }

    /**
     * This mode does not perform any encryption or tag generation. It just copies the input to the output.
     */
    public static final class NullMode extends EncryptionMode {

        private final int chunkSize;

        final static int MODE_BYTES = -10081829;

        public NullMode(int chunkSize) {
            EncryptionMode.validateChunkSize(chunkSize);
            this.chunkSize = chunkSize;
        }

        /**
         * Returns a nonce whose spec is null, because this mode never initialises a cipher.
         */
        public EncryptionMode.Nonce newNonce(long chunk) {
            return () -> null;
        }

        public int encrypt(FileKey fileKey, byte[] data, int offset, int length, long chunk, byte[] out, int outOffset) throws Exception {
            // Copies the bytes unchanged, with no tag, so the result is always length.
            System.arraycopy(data, offset, out, outOffset, length);
            return length;
        }

        public int decrypt(FileKey fileKey, ByteBuffer in, ByteBuffer out, long chunk) throws Exception {
            // out.put(in) copies everything remaining in in and throws BufferOverflowException if
            // out has less room. So on a normal return this value equals in.remaining().
            int ret = Math.min(in.remaining(), out.remaining());
            out.put(in);
            return ret;
        }

        public int getTagLength() {
            // null-cipher -> no tag
            return 0;
        }

        public int getChunkSize() {
            return chunkSize;
        }

        public int getModeBytes() {
            return MODE_BYTES;
        }
    }

    @Override
    public String toString() {
        // Built only from the abstract getters, so it works for every subclass, e.g.
        // "EncryptionMode JCEAESGcmMode {tagLength=16, chunkSize=524288, ...}".
        return "EncryptionMode " + this.getClass().getSimpleName() + " {" + "tagLength=" + this.getTagLength() + ", chunkSize=" + this.getChunkSize()
                + ", tagStrategy=" + getTagStrategy() + '}';
    }
}
