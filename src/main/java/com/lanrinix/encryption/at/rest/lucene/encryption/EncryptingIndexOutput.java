package com.lanrinix.encryption.at.rest.lucene.encryption;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.BytesRef;

/**
 * Buffers plaintext into chunks, encrypts each under a random per-file key, and writes a footer on
 * close.
 */
final class EncryptingIndexOutput extends IndexOutput {
    private final CRC32 crc = new CRC32();
    private long filePointer = 0;
    private long chunk;
    private byte[] buffer;
    private int bufferPosition = 0;
    private boolean isClosed = false;
    private final EncryptionMode mode;
    private final EncryptionMode.FileKey fileKey;
    private final DirectoryKey directoryKey;
    private final IndexOutput delegate;
    private List<BytesRef> tags;

    /**
     * Creates a new EncryptingIndexOutput with the specified parameters.
     *
     * @param delegate          The underlying IndexOutput to write encrypted data to
     * @param mode              The encryption mode and settings
     * @param directoryKey      The directory-level key for encrypting the file
     *                          footer
     * @throws IOException      If an I/O error occurs
     */
    EncryptingIndexOutput(IndexOutput delegate, EncryptionMode mode, DirectoryKey directoryKey) throws IOException {
        super("EncryptingIndexOutput(path=\"" + delegate.getName() + "\")", delegate.getName());
        this.delegate = delegate;
        // The buffer holds a chunk plus its tag because encryption runs in place and the tag lands
        // after the ciphertext.
        this.buffer = new byte[mode.getChunkTagSize()];
        this.mode = mode;
        this.directoryKey = directoryKey;

        // Randomly generate a key for the file
        fileKey = EncryptionMode.FileKey.random();
        // The tag list exists only for APPEND_TO_END; processAndWrite uses a null list to tell the
        // strategies apart.
        if (mode.getTagLength() > 0 && mode.getTagStrategy() == TagStrategy.APPEND_TO_END) {
            tags = new ArrayList<>(1024);
        }
    }

    @Override
    public void writeBytes(byte[] b, int offset, int length) throws IOException {
        checkClosed();
        if (b == null) {
            throw new NullPointerException("Input buffer cannot be null");
        }
        if (offset < 0 || length < 0 || offset + length > b.length) {
            throw new IndexOutOfBoundsException("Invalid offset or length");
        }
        if (length == 0) {
            return;
        }

        int bytesWritten = 0;
        // Only full chunks are flushed here; a trailing partial chunk stays buffered until close.
        while (bytesWritten < length) {
            // Calculate how much we can write to the current buffer
            int remaining = mode.getChunkSize() - bufferPosition;
            int bytesToCopy = Math.min(remaining, length - bytesWritten);

            // Copy data to buffer
            System.arraycopy(b, offset + bytesWritten, buffer, bufferPosition, bytesToCopy);

            bufferPosition += bytesToCopy;
            bytesWritten += bytesToCopy;

            // If buffer is full, encrypt and write it
            if (bufferPosition >= mode.getChunkSize()) {
                flushBuffer(false);
            }
        }

        // Update file pointer and CRC
        filePointer += length;
        crc.update(b, offset, length);
    }

    @Override
    public void writeByte(byte b) throws IOException {
        checkClosed();
        // A chunk left full by the previous write is flushed just before the next byte.
        if (bufferPosition >= mode.getChunkSize()) {
            flushBuffer(false);
        }
        buffer[bufferPosition++] = b;
        filePointer++;
        crc.update(b);
    }

    /**
     * Flushes the current buffer, encrypting and writing its contents.
     * 
     * @param force If true, forces a flush even if the buffer is not full
     * @throws IOException If an I/O error occurs
     */
    private void flushBuffer(boolean force) throws IOException {
        if (!force) {
            if (bufferPosition >= mode.getChunkSize()) {
                processAndWrite(buffer, mode.getChunkSize());
                bufferPosition = 0;
            }
        } else if (bufferPosition > 0) {
            processAndWrite(buffer, bufferPosition);
            bufferPosition = 0;
        }
    }

    /**
     * Encrypts and writes the given buffer contents.
     * 
     * @param data The buffer containing data to encrypt
     * @param length The amount of data to process
     * @throws IOException If an I/O error occurs
     */
    private void processAndWrite(byte[] data, int length) throws IOException {
        try {
            assert length <= mode.getChunkSize();
            // Written should be length plus tag length; the running chunk number differs for every
            // chunk.
            int written = mode.encrypt(fileKey, data, 0, length, chunk, data, 0);
            assert length == written - mode.getTagLength();

            if (written > 0) {
                delegate.writeBytes(data, 0, written - mode.getTagLength());

                // If tags are appended to the end of the file, collect them for the footer
                if (tags != null) {
                    // Copy the tag since the buffer is reused for the next chunk
                    tags.add(new BytesRef(data.clone(), written - mode.getTagLength(), mode.getTagLength()));
                    written -= mode.getTagLength();
                }

                // This cannot run together with the branch above, since tags exists only for
                // APPEND_TO_END.
                if (mode.getTagLength() > 0 && mode.getTagStrategy() == TagStrategy.APPEND_TO_CHUNK) {
                    delegate.writeBytes(data, written - mode.getTagLength(), mode.getTagLength());
                }
                // Only written chunks are counted, and the footer receives this count.
                chunk++;
            }
        } catch (Throwable t) {
            throw new IOException("Encryption failed", t);
        }
    }

    @Override
    public void close() throws IOException {
        if (isClosed) {
            return;
        }

        IOException exception = null;

        // Write final buffer
        try {
            // Each step below runs even if an earlier one failed; the first exception is rethrown.
            flushBuffer(true);
        } catch (IOException e) {
             exception = e;
        }

        try {
            // This must follow the final flush so the chunk count and tags include the last
            // partial chunk.
            Footer.writeTo(mode, fileKey, directoryKey, delegate, tags, chunk, getFilePointer());
            if (tags != null) {
                tags.clear();
                tags = null;
            }
        } catch (IOException e) {
            if (exception == null) {
                exception = e;
            }
        }

        try {
            delegate.close();
        } catch (IOException e) {
            if (exception == null) {
                exception = e;
            }
        }

        // The stream is marked closed even on failure, so later writes throw and close does
        // nothing.
        buffer = null;
        isClosed = true;

        if (exception != null) {
            throw exception;
        }
    }

    @Override
    public long getFilePointer() {
        return filePointer;
    }

    @Override
    public long getChecksum() throws IOException {
        // This is the CRC32 of the plaintext, not of the encrypted bytes.
        return crc.getValue();
    }

    private void checkClosed() throws IOException {
        if (isClosed) {
            throw new IOException("Stream is closed");
        }
    }
}
