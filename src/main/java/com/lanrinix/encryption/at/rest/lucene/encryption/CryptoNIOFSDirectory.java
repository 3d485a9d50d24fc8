/*
 * A Lucene NIOFSDirectory that encrypts most files on write and decrypts them on read. Files
 * ending in .si or containing segments_ stay plain. Writes wrap the parent's plain output in an
 * EncryptingIndexOutput, and reads of non-empty encrypted files hand a fresh FileChannel to
 * DecryptingBufferedIndexInput. Both paths share one DirectoryKey, fetched lazily from the
 * supplier on first use and cached, together with the EncryptionMode fixed at construction.
 */
package com.lanrinix.encryption.at.rest.lucene.encryption;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.apache.lucene.store.FSLockFactory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.LockFactory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.util.IOUtils;

public class CryptoNIOFSDirectory extends NIOFSDirectory {
    private static final Logger logger = Logger.getLogger(CryptoNIOFSDirectory.class.getName());
    /**
     * Null until the first encrypted open or create; once set, it is reused for the life of the
     * directory.
     */
    private final AtomicReference<DirectoryKey> directoryKey = new AtomicReference<>();

    private final Supplier<DirectoryKey> directoryKeySupplier;

    private final EncryptionMode mode;

    /**
     * Uses the file-system default lock factory.
     */
    public CryptoNIOFSDirectory(Path path, Supplier<DirectoryKey> directoryKeySupplier, EncryptionMode mode) throws IOException {
        this(path, FSLockFactory.getDefault(), directoryKeySupplier, mode);
    }

    public CryptoNIOFSDirectory(Path path, LockFactory lockFactory, Supplier<DirectoryKey> directoryKeySupplier, EncryptionMode mode) throws IOException {
        super(path, lockFactory);
        this.directoryKeySupplier = Objects.requireNonNull(directoryKeySupplier, "Directory key supplier must not be null");
        this.mode = Objects.requireNonNull(mode, "Encryption mode must not be null");
    }

    /**
     * Threads that race here may each call the supplier, but only the first compareAndSet stores
     * its key and the losers return that stored key, so all callers get the same key. A supplier
     * that returns null fails with NullPointerException.
     */
    protected final DirectoryKey getLazyDirectoryKey() {
        DirectoryKey key = this.directoryKey.get();
        if (key != null) {
            return key;
        }

        key = Objects.requireNonNull(directoryKeySupplier.get(), "directoryKeySupplier " + directoryKeySupplier.getClass() + " get() must not return null");
        if (directoryKey.compareAndSet(null, key)) {
            return key;
        } else {
            return directoryKey.get();
        }
    }

    @Override
    public IndexInput openInput(String name, IOContext context) throws IOException {
        if (isUnencrypted(name)) {
            return super.openInput(name, context);
        }

        ensureOpen();
        ensureCanRead(name);
        final Path path = getDirectory().resolve(name);
        if (Files.size(path) == 0) {
            // An empty file has no footer to decrypt with, so it is opened as a plain file.
            return super.openInput(name, context);
        }
        // If building the input throws, the channel is closed here. On success the returned input
        // owns it and closes it in its own close().
        final FileChannel fc = FileChannel.open(path, StandardOpenOption.READ);
        boolean success = false;
        try {
            final IndexInput indexInput =  new DecryptingBufferedIndexInput("DecryptingBufferedIndexInput(path=\"" + path + "\")", fc, path, context, getLazyDirectoryKey() );
            success = true;
            return indexInput;
        } finally {
            if (!success) {
                IOUtils.closeWhileHandlingException(fc);
            }
        }
    }

    @Override
    public final IndexOutput createOutput(String name, IOContext context) throws IOException {
        if(isUnencrypted(name)) {
            return super.createOutput(name, context);
        }
        return encrypting(super.createOutput(name, context));
    }

    @Override
    public final IndexOutput createTempOutput(String prefix, String suffix, IOContext context) throws IOException {
        // The final temp name is known only after the parent creates the file, so the plain output
        // is created first and then checked. A generated name that matches the plain patterns
        // stays unencrypted.
        IndexOutput unencryptedOutput = super.createTempOutput(prefix, suffix, context);

        if(isUnencrypted(unencryptedOutput.getName())) {
            return unencryptedOutput;
        }

        return encrypting(unencryptedOutput);
    }

    /** The plain output is closed here only if wrapping it fails. */
    private IndexOutput encrypting(IndexOutput unencryptedOutput) throws IOException {
        boolean success = false;
        try {
            final IndexOutput indexOutput = new EncryptingIndexOutput(unencryptedOutput, mode, getLazyDirectoryKey());
            success = true;
            return indexOutput;
        } finally {
            if (!success) {
                IOUtils.closeWhileHandlingException(unencryptedOutput);
            }
        }
    }

    public final EncryptionMode getMode() {
        return mode;
    }

    final static boolean isEncrypted(String fileName) {
        return !isUnencrypted(fileName);
    }

    /**
     * Matches a suffix or a substring anywhere in the name, so "_0.si" and "segments_1" stay plain
     * while "_0.cfs" is encrypted.
     */
    final static boolean isUnencrypted(String fileName) {
        return fileName.endsWith(".si") || fileName.contains("pending_segments_") || fileName.contains("segments_");
    }
}
