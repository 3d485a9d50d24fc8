/*
 * Immutable holder for a wrapped AES key of fixed length, as passed to AESKey.unwrapAESKey; bytes
 * are copied both on entry and on exit.
 */
package com.lanrinix.encryption.at.rest.key_management;

import com.lanrinix.encryption.at.rest.support.ArrayUtil;

import java.util.Objects;

public class WrappedAESKey {
    /**
     * Also the size of the wrapped-key field in both the GCM-SIV blob and the stream header.
     */
    public static final int LENGTH = 40;
    private final byte[] wrappedKey;

    public WrappedAESKey(byte[] wrappedKey) {
        Objects.requireNonNull(wrappedKey, "wrappedKey must not be null");

        if (wrappedKey.length != LENGTH) {
            throw new IllegalArgumentException(
                "wrappedKey must be " + LENGTH + " bytes long, was " + wrappedKey.length);
        }
        if (ArrayUtil.isAllZeros(wrappedKey)) {
            throw new IllegalArgumentException("wrappedKey must not be all zeros");
        }

        this.wrappedKey = wrappedKey.clone();
    }

    public byte[] bytes() {
        return wrappedKey.clone();
    }
}
