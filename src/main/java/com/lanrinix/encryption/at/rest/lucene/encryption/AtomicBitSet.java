/*
 * A fixed-size bit set that several threads can set, test and clear without locks. It packs 64
 * bits into each long of an AtomicLongArray. Writes use a compare-and-set retry loop on the word
 * that holds the bit.
 */
package com.lanrinix.encryption.at.rest.lucene.encryption;

import java.util.concurrent.atomic.AtomicLongArray;

final class AtomicBitSet {
    private final AtomicLongArray bits;
    private final long size;

    AtomicBitSet(long size) {
        this.size = size;
        // Rounds up to whole words, so size 65 needs (65 + 63) / 64 = 2 words.
        this.bits = new AtomicLongArray((int) ((size + 63) / 64));
    }
    /**
     * Returns the bit's previous value. If the bit is already set it returns true without writing.
     * Otherwise it retries until its compare-and-set wins, so only one of several racing callers
     * sees false.
     */
    boolean getAndSet(long index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        }

        // Index 70 maps to word 70 >>> 6 = 1 and bit 70 & 63 = 6, giving mask 1L << 6.
        int wordIndex = (int) (index >>> 6);
        long bitMask = 1L << (index & 0x3F);

        while (true) {
            long oldValue = bits.get(wordIndex);
            if ((oldValue & bitMask) != 0) {
                return true;
            }
            if (bits.compareAndSet(wordIndex, oldValue, oldValue | bitMask)) {
                return false;
            }
        }
    }
    boolean get(long index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        }

        int wordIndex = (int) (index >>> 6);
        long bitMask = 1L << (index & 0x3F);

        return (bits.get(wordIndex) & bitMask) != 0;
    }
    void clear(long index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        }

        int wordIndex = (int) (index >>> 6);
        long bitMask = 1L << (index & 0x3F);

        // Retries when another thread changed the word between the read and the compare-and-set,
        // so updates to other bits in the same word are kept.
        while (true) {
            long oldValue = bits.get(wordIndex);
            if (bits.compareAndSet(wordIndex, oldValue, oldValue & ~bitMask)) {
                return ;
            }
        }
    }
}
