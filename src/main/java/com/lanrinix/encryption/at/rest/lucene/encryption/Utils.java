package com.lanrinix.encryption.at.rest.lucene.encryption;

import java.nio.ByteBuffer;

/**
 * Big-endian conversions between numbers and bytes, as nonces, footers and stream headers store
 * them.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * The long's 8 bytes after padding zero bytes, e.g. 4 gives the 12-byte GCM nonce and 8 the
     * 16-byte CTR IV.
     */
    public static byte[] longToPaddedBytesBE(long value, int padding) {
        return ByteBuffer.allocate(padding + Long.BYTES).putLong(padding, value).array();
    }

    public static byte[] longToBytesBE(long value) {
        return longToPaddedBytesBE(value, 0);
    }

    public static byte[] intToBytesBE(int value) {
        return ByteBuffer.allocate(Integer.BYTES).putInt(value).array();
    }

    public static int bytesBEToInt(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getInt();
    }
}
