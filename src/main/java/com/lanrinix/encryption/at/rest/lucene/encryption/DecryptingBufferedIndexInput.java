/*
 * Reads a file stored as encrypted chunks plus a trailing footer and exposes its plaintext as a
 * Lucene BufferedIndexInput. The constructor reads the footer length from near the end of the
 * file, then the footer, and takes the plaintext length from it. readInternal maps the file
 * pointer to chunk numbers, decrypts each chunk into one reusable buffer and copies out the
 * requested bytes. The last decrypted chunk is cached by number. Clones and slices share the
 * channel and footer but get their own buffer and cache, and only the original closes the channel.
 */
package com.lanrinix.encryption.at.rest.lucene.encryption;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.Optional;

import org.apache.lucene.store.BufferedIndexInput;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;

final class DecryptingBufferedIndexInput extends BufferedIndexInput {

    // Maximum number of bytes read from the channel in one call.
    private static final int READ_CHUNK_SIZE = 16384;

    /**
     * Shared zero-length marker meaning "not yet allocated"; readInternal swaps it for a real
     * buffer on first read, so clones never share the original's buffer.
     */
    private final static ByteBuffer EMPTY_BYTEBUFFER = ByteBuffer.allocate(0);

    protected final FileChannel channel;
    /**
     * True for clones and slices, which share the channel and so must not close it.
     */
    boolean isClone = false;
    /**
     * off and end are plaintext positions in the whole file; length() is end - off, and
     * readInternal rejects reads past end.
     */
    protected final long off;
    protected final long end;

    private ByteBuffer decryptionBuffer;
    /**
     * Number of the chunk whose plaintext is in decryptionBuffer, or -1 when the buffer holds
     * none.
     */
    private long currentChunk = -1;
    private Footer footer;
    private Path path;

    public DecryptingBufferedIndexInput(String resourceDesc, FileChannel fc, Path path, IOContext context, DirectoryKey directoryKey) throws IOException {
        super(resourceDesc, context);
        this.channel = fc;
        this.off = 0L;

        final long size = fc.size();

        // A file too small to hold a footer gets end 0 and no footer.
        if (size > Footer.MIN_SIZE) {
            ByteBuffer footerSizeBuffer = ByteBuffer.allocate(Integer.BYTES); //Pre-allocate buffer for the footer length info
            // The footer length is a 4-byte int located Footer.LENGTH_INFO_OFFSET bytes before the
            // end, and the footer occupies the last footerSize bytes of the file.
            fc.position(size - Footer.LENGTH_INFO_OFFSET);
            fc.read(footerSizeBuffer);
            footerSizeBuffer.flip();
            int footerSize = footerSizeBuffer.getInt();
            fc.position(size - footerSize);
            ByteBuffer footerBuffer = ByteBuffer.allocate(footerSize);
            fc.read(footerBuffer);
            footerBuffer.flip();
            this.footer = Footer.readFrom(footerBuffer, directoryKey);
            this.decryptionBuffer = EMPTY_BYTEBUFFER;
            // Length comes from the footer, not the file size, because the file also contains the
            // footer.
            this.end = this.footer.getPlainTextFileSize();
        } else {
            this.end = 0L;
            this.footer = null;
        }

        this.path = path;
        Metrics.recordInputOpen("nio", false, false, this.path, this.length(), context);
    }

    /**
     * Builds a slice over plaintext range [off, off + length) that reuses the channel and footer.
     * It is marked as a clone so closing it leaves the channel open.
     */
    public DecryptingBufferedIndexInput( String resourceDesc, FileChannel fc, long off, long length, int bufferSize, Footer footer, Path path) {
        super(resourceDesc, bufferSize);
        this.channel = fc;
        this.off = off;
        this.decryptionBuffer = EMPTY_BYTEBUFFER;
        this.end = off + length;
        this.isClone = true;
        this.currentChunk = -1;
        this.footer = footer;
        this.path = path;
        Metrics.recordInputOpen("nio", true, true, this.path, this.length(), null);
    }

    @Override
    public void close() throws IOException {
        Metrics.recordInputClose("nio", isClone, this.path, this.length());
        if (!isClone) {
            channel.close();
        }
        decryptionBuffer = null;
    }

    @Override
    public DecryptingBufferedIndexInput clone() {
        // super.clone() copies every field, so the decryption buffer and chunk cache are reset to
        // keep the clone from using this input's mutable buffer.
        final DecryptingBufferedIndexInput clone = (DecryptingBufferedIndexInput) super.clone();
        clone.isClone = true;
        clone.decryptionBuffer = EMPTY_BYTEBUFFER;
        clone.footer = footer;
        clone.currentChunk = -1;
        clone.path = this.path;

        Metrics.recordInputOpen("nio", true, false, this.path, this.length(), null);

        return clone;
    }

    @Override
    public IndexInput slice(String sliceDescription, long offset, long length) throws IOException {
        // Comparing length > length() - offset instead of offset + length > length() keeps large
        // values from overflowing.
        if (offset < 0 || length < 0 || length > this.length() - offset) {
            throw new IllegalArgumentException("slice() " + sliceDescription + " out of bounds: " + "offset=" + offset + ",length=" + length + ",fileLength="
                    + this.length() + ": " + this);
        }
        return new DecryptingBufferedIndexInput( getFullSliceDescription(sliceDescription), channel, off + offset, length, getBufferSize(), footer, path);
    }

    public final long length() {
        return end - off;
    }



    @Override
    protected void readInternal( final ByteBuffer b) throws IOException {
        // Adds off because slices share the file, so pos is a position in the whole file's
        // plaintext.
        final long pos = getFilePointer() + off;

        if (pos + b.remaining() > end) {
            throw new EOFException("read past EOF: " + this);
        }

        // With a chunk size of 4096, pos 5000 starts at chunk 5000 / 4096 = 1.
        long chunkToStartReading = pos / footer.getMode().getChunkSize();
        final int totalBytesNeeded = b.remaining();
        int bytesWritten = 0;

        if(decryptionBuffer == EMPTY_BYTEBUFFER) {
            // getChunkTagSize is the room for one chunk's ciphertext plus its tag, the most
            // decryptChunk reads into the buffer.
            decryptionBuffer = ByteBuffer.allocate(footer.getMode().getChunkTagSize());
        }

        while(bytesWritten < totalBytesNeeded) {

            // decryptChunk(x): decrypts chunk x into decryptionBuffer with position and limit set accordingly
            decryptChunk(chunkToStartReading);

            // adjust the position in the buffer according to the pos in the file
            int adjustedPosInBuffer = (int)((pos + bytesWritten) - (footer.getMode().getChunkSize() * chunkToStartReading));
            // For pos 5000 and chunk size 4096, chunk 1 starts at 4096, so the position is 904.
            // Later chunks get 0, since pos + bytesWritten then lands on their first byte.
            decryptionBuffer.position(adjustedPosInBuffer);

            // figuring out how many bytes we can read from the decryptionBuffer
            int bytesAvailableInChunk = decryptionBuffer.remaining();
            int bytesToReadFromChunk = Math.min(bytesAvailableInChunk, totalBytesNeeded - bytesWritten);

            final int originalLimit = decryptionBuffer.limit();
            // Narrowing the limit makes put copy only bytesToReadFromChunk bytes. Restoring it
            // keeps the whole cached chunk readable on the next call.
            decryptionBuffer.limit(decryptionBuffer.position() + bytesToReadFromChunk);
            b.put(decryptionBuffer);

            decryptionBuffer.limit(originalLimit);
            bytesWritten += bytesToReadFromChunk;
            chunkToStartReading++;
        }
    }

    private void decryptChunk( long chunk ) throws IOException {

        if(chunk < 0 || chunk >= footer.getChunkCount()) {
            throw new IllegalArgumentException("chunk out of bounds: chunk=" + chunk + ",chunkCount=" + footer.getChunkCount() + ": " + this);
        }

        // Cache hit: the limit still marks the chunk's plaintext length, so only the position
        // needs resetting.
        if(chunk == currentChunk) {
            decryptionBuffer.position(0);
            return;
        }

        decryptionBuffer.clear();
        // The buffer no longer holds the cached chunk, until this one is decrypted into it.
        currentChunk = -1;
        // The last chunk can be shorter, so its plaintext length comes from the footer.
        if(footer.isLastChunk(chunk)) {
            decryptionBuffer.limit(footer.getLastChunkSize());
        } else {
            decryptionBuffer.limit(footer.getMode().getChunkSize());
        }
        Optional<Long> tagPos = footer.getTagOffsetForChunk(chunk);

        // With APPEND_TO_END the chunks are packed at chunk-size strides, so chunk 2 of 4096
        // starts at 8192. Otherwise the stride is getChunkTagSize.
        long cipherTextPos = chunk * (footer.getMode().getTagStrategy() == TagStrategy.APPEND_TO_END ? footer.getMode().getChunkSize() : footer.getMode().getChunkTagSize());

        try {

            if(footer.getMode().getTagStrategy() == TagStrategy.APPEND_TO_CHUNK) {
                // Adjusting the limit to make space for the tag after the ciphertext if the tag is appended to the chunk.
                decryptionBuffer.limit(decryptionBuffer.limit() + footer.getMode().getTagLength());
            }

            int read = read(channel, cipherTextPos, decryptionBuffer);
            if(read <= 0) {
                throw new EOFException("read past EOF: " + this);
            }

            // Read the tag from its separate position, if the footer gives one for this chunk
            if(tagPos.isPresent()) {
                // Growing the limit by the tag length makes the tag land right after the
                // ciphertext in the buffer.
                decryptionBuffer.limit(decryptionBuffer.limit() + footer.getMode().getTagLength());
                read = read(channel, tagPos.get(), decryptionBuffer);
                if(read <= 0) {
                    throw new EOFException("read past EOF: " + this);
                }
            }

            decryptionBuffer.flip();
            // After the flip the buffer holds ciphertext then tag. dup views the same bytes
            // without the tag, and both go to the mode's decrypt with the chunk number.
            final ByteBuffer dup = decryptionBuffer.duplicate().limit(decryptionBuffer.limit() - footer.getMode().getTagLength());
            footer.getMode().decrypt(footer.getFileKey(), decryptionBuffer, dup, chunk);
            // Leaves only the plaintext visible from position 0, which is the state both the cache
            // check and readInternal expect.
            decryptionBuffer.position(0);
            decryptionBuffer.limit(dup.limit());
            currentChunk = chunk;
            return;
        } catch(Exception e) {
            throw new IOException(e.getMessage() + ": " + this, e);
        }

    }

    @Override
    protected void seekInternal(long pos) throws IOException {
        // Only the bounds are checked here; readInternal works out the position from
        // getFilePointer on its own.
        if (pos > length()) {
            throw new EOFException("read past EOF: pos=" + pos + " vs length=" + length() + ": " + this);
        }
        Metrics.recordSeek("nio", path, this.length(), pos);
    }

    /**
     * Positional read that leaves the channel's own position unchanged. It reads at most
     * READ_CHUNK_SIZE bytes per call and stops at end of file or after a short read. It returns 0
     * without reading when pos is at or past the file size or the buffer is already full.
     */
    private static int read(FileChannel fileChannel, long pos, ByteBuffer buffer) throws IOException {
        // Validate the parameters
        if (fileChannel == null) {
            throw new IllegalArgumentException("FileChannel cannot be null");
        }

        if (buffer == null) {
            throw new IllegalArgumentException("ByteBuffer cannot be null");
        }

        if (pos < 0) {
            throw new IllegalArgumentException("Position cannot be negative");
        }

        long fileSize = fileChannel.size();

        if (pos >= fileSize) {
            return 0;
        }

        if (buffer.remaining() == 0) {
            return 0;
        }

        long maxBytesToRead = Math.min(buffer.remaining(), fileSize - pos);

        long currentPosition = pos;
        long bytesRemaining = maxBytesToRead;
        int bytesTransferred = 0;
        int originalLimit = buffer.limit();

        try {
        while (bytesRemaining > 0) {
            int chunkSize = (int) Math.min(READ_CHUNK_SIZE, bytesRemaining);
            // The limit is narrowed for each call and restored in the finally block even if a read
            // throws.
            buffer.limit(buffer.position() + chunkSize);

            int bytesRead = fileChannel.read(buffer, currentPosition);

            if (bytesRead <= 0) {
                break;
            }

            currentPosition += bytesRead;
            bytesRemaining -= bytesRead;
            bytesTransferred += bytesRead;

            if (bytesRead < chunkSize) {
                break;
            }
        }
        } finally {
            buffer.limit(originalLimit);
        }
        return bytesTransferred;
    }
}
