/*
 * Byte-array helpers; KeyStore uses concatArrays to join an encrypted key and its signature into
 * one stored value.
 */
package com.lanrinix.encryption.at.rest.support;

import java.util.Arrays;

public final class ArrayUtil {

    private ArrayUtil() {
    }

    /**
     * An empty array returns true, since the loop finds no nonzero byte.
     */
    public static boolean isAllZeros(byte[] bytes) {
        for (byte b : bytes) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    public static byte[] concatArrays(byte[] first, byte[] second) {
        // copyOf keeps first and pads it with zeros to the total length. For lengths 3 and 2 this
        // gives 5 bytes, and arraycopy then fills indices 3 and 4.
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
