/*
 * Pairs a plaintext data key with its wrapped form and performs the encryption side of the formats
 * that AESKey decrypts. encryptWithSiv builds one buffered blob: the wrapped key followed by
 * GCM-SIV ciphertext under the fixed nonce. encryptingIn and encryptingOut produce the streamed
 * format, which is a magic int, the wrapped key, a random 12-byte nonce and then GCM ciphertext.
 * encryptingIn returns a stream to pull from, and encryptingOut returns one to push into. Each
 * method draws its cipher from AESKey's per-thread pools.
 */
package com.lanrinix.encryption.at.rest.key_management;

import com.lanrinix.encryption.at.rest.lucene.encryption.Utils;
import com.lanrinix.encryption.at.rest.support.ArrayUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.elasticsearch.common.bytes.BytesReference;

public class WrappedAESKeyContainer {

    private final AESKey aesKey;
    private final WrappedAESKey wrappedAESKey;

    public WrappedAESKeyContainer(AESKey aesKey, WrappedAESKey wrappedAESKey) {
        this.aesKey = Objects.requireNonNull(aesKey, "aesKey must not be null");
        this.wrappedAESKey =
                Objects.requireNonNull(wrappedAESKey, "wrappedAESKey must not be null");
    }

    public WrappedAESKey wrappedAESKey() {
        return wrappedAESKey;
    }

    public AESKey aesKey() {
        return aesKey;
    }

    /**
     * Output length is 40 plus the plaintext length plus 16 tag bytes; for example, 84 bytes
     * becomes 140. With the nonce fixed, the same key, plaintext and aad always give the same
     * output.
     */
    public byte[] encryptWithSiv(BytesReference plainTextBytes, byte[] aad) throws Exception {
        Objects.requireNonNull(plainTextBytes, "plainTextBytes must not be null");

        var gcmsivBlockCipher = AESKey.GCM_SIV_CIPHER_POOL.get();
        gcmsivBlockCipher.init(
                true,
                new AEADParameters(
                        new KeyParameter(aesKey.bytes()), 128, AESKey.EMPTY_NONCE, aad));

        CipherInputStream in =
                new CipherInputStream(plainTextBytes.streamInput(), gcmsivBlockCipher);
        return ArrayUtil.concatArrays(wrappedAESKey.bytes(), in.readAllBytes());
    }

    public InputStream encryptingIn(InputStream in) {
        var gcmBlockCipher = AESKey.GCM_CIPHER_POOL.get();

        byte[] nonce = new byte[12]; // GCM nonce is 12 bytes
        // A fresh random nonce is drawn for each stream, since GCM must not repeat a nonce under
        // one key.
        AESKey.SECURE_RANDOM.nextBytes(nonce);
        gcmBlockCipher.init(
                true,
                new AEADParameters(new KeyParameter(aesKey.bytes()), 128, nonce, null));

        // The order must match what decryptingIn reads: 4 + 40 + 12 = 56 header bytes before the
        // ciphertext.
        var streams = Arrays.<InputStream>asList(
                new ByteArrayInputStream(Utils.intToBytesBE(AESKey.STREAM_MAGIC_BYTES)),
                new ByteArrayInputStream(wrappedAESKey.bytes()),
                new ByteArrayInputStream(nonce),
                new CipherInputStream(in, gcmBlockCipher));

        // The cipher stream is read only after the three header streams are exhausted, and the tag
        // follows the last ciphertext byte.
        return new SequenceInputStream(Collections.enumeration(streams));
    }

    /**
     * The header goes to out at once, before any data. Only closing the returned stream makes the
     * cipher emit its final block and the GCM tag.
     */
    public OutputStream encryptingOut(OutputStream out) throws IOException {
        var gcmBlockCipher = AESKey.GCM_CIPHER_POOL.get();

        byte[] nonce = new byte[12]; // GCM nonce is 12 bytes
        AESKey.SECURE_RANDOM.nextBytes(nonce);
        gcmBlockCipher.init(
                true,
                new AEADParameters(new KeyParameter(aesKey.bytes()), 128, nonce, null));

        // write header: magic bytes, wrapped key, nonce
        out.write(Utils.intToBytesBE(AESKey.STREAM_MAGIC_BYTES));
        out.write(wrappedAESKey.bytes());
        out.write(nonce);

        // return CipherOutputStream writing to out
        return new CipherOutputStream(out, gcmBlockCipher);
    }
}
