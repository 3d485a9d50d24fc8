/*
 * Wraps a 32-byte key, copied on creation, and exposes it as an AES SecretKeySpec to code in the
 * same package.
 */
package com.lanrinix.encryption.at.rest.lucene.encryption;

import javax.crypto.spec.SecretKeySpec;

public final class DirectoryKey {
    private final byte[] key;

    private DirectoryKey(byte[] key) {
        this.key = key;
    }

    public static DirectoryKey fromBytes(byte[] bytes) {
        if (bytes == null || bytes.length != 32) {
            throw new IllegalArgumentException("Directory key must be 32 bytes long for AES/GCM mode");
        }
        // Cloning keeps later changes to the caller's array from altering this key.
        return new DirectoryKey(bytes.clone());
    }

    SecretKeySpec asSecretKeySpec() {
        return new SecretKeySpec(key, "AES");
    }
}
