/*
 * Keeps counters that the decrypting inputs update as they open, close and seek. Each record
 * method adds one to its counter with an atomic increment, so inputs on many threads can call them
 * without a lock.
 */
package com.lanrinix.encryption.at.rest.lucene.encryption;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.store.IOContext;

/**
 * Counts the decrypting inputs opened and closed, and their seeks.
 */
final class Metrics {

    /**
     * The counters are static, so every input in the JVM shares them. Nothing here resets them, so
     * each holds a running total since the class loaded.
     */
    static final AtomicLong INPUTS_OPENED = new AtomicLong();
    static final AtomicLong INPUTS_CLOSED = new AtomicLong();
    static final AtomicLong SEEKS = new AtomicLong();

    private Metrics() {
    }

    static void recordInputOpen(String type, boolean isClone, boolean isSlice, Path path, long length, IOContext context) {
        INPUTS_OPENED.incrementAndGet();
    }

    static void recordInputClose(String type, boolean isClone, Path path, long length) {
        INPUTS_CLOSED.incrementAndGet();
    }

    static void recordSeek(String type, Path path, long length, long pos) {
        SEEKS.incrementAndGet();
    }
}
