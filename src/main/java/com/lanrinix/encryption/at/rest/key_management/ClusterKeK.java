/*
 * Pairs the cluster's AES key-encryption key with an RSA-encrypted and signed AES key blob. Both
 * are serialized as two length-prefixed byte arrays through Elasticsearch's Writeable. Wrapping
 * and unwrapping of data keys is delegated to the AES key; the RSA blob is only carried and
 * returned.
 */
package com.lanrinix.encryption.at.rest.key_management;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import javax.crypto.IllegalBlockSizeException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;

public class ClusterKeK implements Writeable {

    private final AESKey kekAesKey;
    private final RSAEncryptedAndSignedAESKey rsaEncryptedAndSignedAESKey;

    public ClusterKeK(AESKey aesKey, RSAEncryptedAndSignedAESKey rsaEncryptedAndSignedAESKey) {
        this.kekAesKey = Objects.requireNonNull(aesKey, "aesKey must not be null");
        this.rsaEncryptedAndSignedAESKey = Objects.requireNonNull(rsaEncryptedAndSignedAESKey,
            "rsaEncryptedAndSignedAESKey must not be null");
    }

    public ClusterKeK(StreamInput in) throws IOException {
        // Fields are read in the same order writeTo writes them. The AESKey and
        // RSAEncryptedAndSignedAESKey constructors reject wrong lengths and all-zero arrays, so a
        // corrupt stream fails here with IllegalArgumentException.
        this.kekAesKey = new AESKey(in.readByteArray());
        this.rsaEncryptedAndSignedAESKey = new RSAEncryptedAndSignedAESKey(in.readByteArray());
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // Each writeByteArray writes a length and then the bytes; swapping these two writes would
        // break reading them back.
        out.writeByteArray(kekAesKey.bytes());
        out.writeByteArray(rsaEncryptedAndSignedAESKey.bytes());
    }

    public WrappedAESKeyContainer newRandomWrapped()
        throws IllegalBlockSizeException, InvalidKeyException {
        return kekAesKey.newRandomWrapped();
    }

    public AESKey unwrapAESKey(WrappedAESKey wrappedAESKey)
        throws NoSuchAlgorithmException, InvalidKeyException {
        return kekAesKey.unwrapAESKey(wrappedAESKey);
    }

    public RSAEncryptedAndSignedAESKey getRsaEncryptedAndSignedAESKey() {
        return rsaEncryptedAndSignedAESKey;
    }
}
