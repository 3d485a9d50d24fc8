/*
 * Holds an RSA ciphertext followed by a signature of equal length in one 512- or 1024-byte array
 * and splits it into those halves on demand. Every accessor returns a copy.
 */
package com.lanrinix.encryption.at.rest.key_management;

import com.lanrinix.encryption.at.rest.support.ArrayUtil;

import java.util.Arrays;
import java.util.Objects;

public class RSAEncryptedAndSignedAESKey {

    private final byte[] encryptedAndSignedAesKey;

    public RSAEncryptedAndSignedAESKey(byte[] encryptedAndSignedAesKey) {
        Objects.requireNonNull(
                encryptedAndSignedAesKey, ".encryptedAndSignedAesKey must not be null");
        // Only two sizes are allowed; for example, 512 bytes splits into 256 key bytes and 256
        // signature bytes.
        if (encryptedAndSignedAesKey.length != 512 && encryptedAndSignedAesKey.length != 1024) {
            throw new IllegalArgumentException(
                    "encryptedAndSignedAesKey must be 512 or 1024 bytes long");
        }
        if (ArrayUtil.isAllZeros(encryptedAndSignedAesKey)) {
            throw new IllegalArgumentException("encryptedAndSignedAesKey must not be all zeros");
        }
        this.encryptedAndSignedAesKey = encryptedAndSignedAesKey.clone();
    }

    public byte[] bytes() {
        return encryptedAndSignedAesKey.clone();
    }

    public byte[] encryptedKeyBytes() {
        // First half; for a 1024-byte array this is indexes 0 to 511.
        return Arrays.copyOf(encryptedAndSignedAesKey, encryptedAndSignedAesKey.length / 2);
    }

    public byte[] signatureBytes() {
        // Second half; for a 512-byte array this is indexes 256 to 511.
        return Arrays.copyOfRange(
                encryptedAndSignedAesKey,
                encryptedAndSignedAesKey.length / 2,
                encryptedAndSignedAesKey.length);
    }
}
