/*
 * Writes and reads the plain-text trailer of an encrypted file that records the plaintext size,
 * chunk count, chunk size, wrapped file key and mode id. An HMAC-SHA256 keyed with the directory
 * key covers these fields and any per-chunk tags. writeTo emits the fields in a fixed order while
 * feeding the same bytes into the MAC, and readFrom reads them back in that order and recomputes
 * the MAC. Only when the MAC matches does readFrom unwrap the file key through KeyWrapUtil. The
 * getters then let readers locate chunks and tags. plaintextFileSizeOf reads just the size field
 * straight from a file without checking the MAC.
 */
package com.lanrinix.encryption.at.rest.lucene.encryption;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.lucene.codecs.CodecUtil;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.BytesRef;

/**
 * Contains meta data of the encrypted file (in plain text), in this order:
 * <pre>
 * tags (only for tag strategy APPEND_TO_END, one per chunk)
 * plainTextSize(8)     size of the unencrypted file
 * chunkCount(8)        number of chunks
 * chunkSize(4)         size of a plain text chunk
 * wrapped file_key(40) file key wrapped with the directory key
 * modeBytes(4)         crypto mode (e.g. GCM/CTR), see EncryptionMode
 * footerLength(4)      length of the whole footer
 * mac(32)              HmacSHA256 over the values above, keyed with the directory key
 * magicBytes(4)
 * lucene footer
 * </pre>
 */
final class Footer {

    /**
     * Footer size when there are no tags: 8+8+4+40+4+4+32+4 = 104 bytes plus the Lucene footer.
     * Every field after the tags has a fixed width, so this is also the distance from the file end
     * back to plainTextSize.
     */
    public static final int MIN_SIZE = Long.BYTES // plainTextSize
            + Long.BYTES // chunkCount
            + Integer.BYTES // chunkSize
            + Footer.WRAPPED_KEY_SIZE // wrapped file_key
            + Integer.BYTES // modebytes
            + Integer.BYTES // footer length
            + 32 // mac
            + Integer.BYTES // magic
            + CodecUtil.footerLength(); // lucene footer

    /**
     * Distance from the end of the footer back to the footerLength int: 4 + 32 + 4 + Lucene footer
     * length. readFrom uses it to find the total footer length before it knows how many tag bytes
     * precede it.
     */
    public static final int LENGTH_INFO_OFFSET = Integer.BYTES // footer length
            + 32 // mac
            + Integer.BYTES // magic
            + CodecUtil.footerLength(); // lucene footer

    /**
     * A wrapped 32-byte key grows by 8 bytes under AES key wrap, giving 40.
     */
    private static final int WRAPPED_KEY_SIZE = 40;

    public static final int MAGIC_BYTES = 79109984;

    /**
     * Gets the plaintext size from disk without decrypting or checking the MAC. It relies on
     * plainTextSize always being MIN_SIZE bytes before the end of the file.
     */
    public static long plaintextFileSizeOf(Path path) throws IOException {
        try (FileChannel fc = FileChannel.open(Objects.requireNonNull(path, "Path must not be null"), StandardOpenOption.READ)) {
            // A file no larger than the bare footer is treated as empty, and 0 is returned.
            if (fc.size() <= MIN_SIZE) {
                return 0L;
            }

            final ByteBuffer buf = ByteBuffer.allocate(Long.BYTES);
            // Positional read at size − MIN_SIZE, which does not move the channel's own position.
            fc.read(buf, fc.size() - MIN_SIZE);
            final long plainTextFileSize = buf.flip().getLong();

            assert plainTextFileSize >= 0 : "File size must be positive, got " + plainTextFileSize + " instead";
            assert plainTextFileSize <= fc.size() - MIN_SIZE : "File size must not exceed remaining bytes, got " + plainTextFileSize + " instead";

            return plainTextFileSize;
        }
    }

    private final long plainTextFileSize;

    private final long chunkCount;

    private final int footerLength;

    private final EncryptionMode.FileKey fileKey;

    private final EncryptionMode mode;

    /**
     * Only readFrom calls this, after the MAC has checked out; null key or mode throw
     * NullPointerException.
     */
    private Footer(long plainTextFileSize, long chunkCount, EncryptionMode.FileKey fileKey, EncryptionMode mode, int footerLength) {
        this.plainTextFileSize = plainTextFileSize;
        this.chunkCount = chunkCount;
        this.fileKey = Objects.requireNonNull(fileKey, "File key must not be null");
        this.mode = Objects.requireNonNull(mode, "Encryption mode must not be null");
        this.footerLength = footerLength;
    }

    /**
     * The buffer must hold exactly the footer, with position 0 at the first tag byte and its limit
     * at the end of the file, in big-endian order. Absolute offsets are computed from remaining().
     */
    public static Footer readFrom(ByteBuffer buffer, DirectoryKey directoryKey) throws IOException {
        Objects.requireNonNull(buffer, "ByteBuffer must not be null");
        Objects.requireNonNull(directoryKey, "Directory key must not be null");

        assert buffer.order() == ByteOrder.BIG_ENDIAN : "ByteBuffer needs to be BIG_ENDIAN";

        // The footer length is stored at a fixed offset from the end
        final int footerLength = buffer.getInt(buffer.remaining() - LENGTH_INFO_OFFSET);
        // These asserts only run with assertions enabled. Without them a corrupt length goes
        // unchecked until the magic and MAC checks below.
        assert footerLength >= MIN_SIZE : "Footer length must be at least " + MIN_SIZE + " bytes, got " + footerLength + " instead";
        assert footerLength <= buffer.remaining() : "Footer length must not exceed remaining bytes, got " + footerLength + " instead";

        // Read footer
        buffer.position(footerLength - MIN_SIZE);

        // The earlier position(footerLength − MIN_SIZE) skipped the tag bytes. For example, 3 GCM
        // chunks give 48 tag bytes, so reading starts at offset 48.
        final long plainTextFileSize = buffer.getLong();
        assert plainTextFileSize >= 0 : "File size must be positive, got " + plainTextFileSize + " instead";

        final long chunkCount = buffer.getLong();
        assert chunkCount >= 0 : "Chunk count must be positive, got " + chunkCount + " instead";

        final int chunkSize = buffer.getInt();
        assert chunkSize > 0 : "Chunk size must be positive, got " + chunkSize + " instead";

        final byte[] encryptedFileKey = new byte[WRAPPED_KEY_SIZE];
        buffer.get(encryptedFileKey);

        final int modeBytes = buffer.getInt();
        // An unknown mode id throws IllegalArgumentException here, before the MAC is checked.
        final EncryptionMode mode = EncryptionMode.fromModeBytes(modeBytes, chunkSize);

        final int storedFooterLength = buffer.getInt();
        assert storedFooterLength == footerLength : "Stored footer length must be " + footerLength + ", got " + storedFooterLength + " instead";

        final byte[] readMacBytes = new byte[32];
        buffer.get(readMacBytes);

        final int footerMagic = buffer.getInt();
        assert footerMagic == MAGIC_BYTES : "Footer magic bytes must be " + MAGIC_BYTES + ", got " + footerMagic + " instead";
        // Unlike the asserts, this check always runs, so a wrong magic value becomes an
        // IOException.
        if (footerMagic != MAGIC_BYTES) {
            throw new IOException("Corrupted footer, expected magic bytes " + MAGIC_BYTES + " but got " + footerMagic + " instead");
        }

        // verify mac
        SecretKeySpec secretKeySpec = new SecretKeySpec(directoryKey.asSecretKeySpec().getEncoded(), "HmacSHA256");
        // The HMAC key is the directory key's raw bytes, the same key that writeTo used.
        Mac mac = null;
        try {
            mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKeySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } catch (InvalidKeyException e) {
            throw new IOException(e);
        }

        // verify tags if tag strategy is to put them all at end
        if (mode.getTagStrategy() == TagStrategy.APPEND_TO_END) {
            // Rewinds to the tags and feeds chunkCount tags of getTagLength() bytes each into the
            // MAC. For CTR and null modes each tag is empty, so nothing is added.
            buffer.position(0);
            for (long i = 0; i < chunkCount; i++) {
                byte[] tag = new byte[mode.getTagLength()];
                buffer.get(tag);
                mac.update(tag);
            }
        }

        // The update order must match writeTo exactly (tags, size, count, chunk size, wrapped key,
        // mode, footer length); any change on one side breaks every existing file.
        mac.update(Utils.longToBytesBE(plainTextFileSize));
        mac.update(Utils.longToBytesBE(chunkCount));
        mac.update(Utils.intToBytesBE(chunkSize));
        mac.update(encryptedFileKey);
        mac.update(Utils.intToBytesBE(modeBytes));
        mac.update(Utils.intToBytesBE(footerLength));
        byte[] calculatedMac = mac.doFinal();

        // Any change to a covered field or tag makes the MACs differ and the read fails with
        // IOException.
        if (!Arrays.equals(readMacBytes, calculatedMac)) {
            throw new IOException("Footer was tampered with");
        }

        try {
            // The file key is unwrapped only after the MAC matched; an unwrap failure is reported
            // as IOException.
            return new Footer(plainTextFileSize, chunkCount, KeyWrapUtil.decrypt(encryptedFileKey, directoryKey), mode, footerLength);
        } catch (InvalidKeyException e) {
            throw new IOException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Writes the footer to the given IndexOutput.
     */
    public static void writeTo(EncryptionMode encryptionMode, EncryptionMode.FileKey fileKey, DirectoryKey directoryKey, IndexOutput delegate,
            List<BytesRef> tags, long chunkCount, long plainTextFileSize) throws IOException {

        // Writes the footer at the current end of delegate, after all chunk data. The MAC is fed
        // the very same bytes that are written, in the same order that readFrom verifies.
        if (fileKey == null) {
            throw new IllegalArgumentException("fileKey must not be null");
        }

        if (directoryKey == null) {
            throw new IllegalArgumentException("directoryKey must not be null");
        }

        assert encryptionMode.getTagStrategy() != TagStrategy.APPEND_TO_END || encryptionMode.getTagLength() <= 0
                || tags != null : "tags must not be null when tag strategy = APPEND_TO_END and tag length > 0";
        assert encryptionMode.getTagStrategy() != TagStrategy.APPEND_TO_END || encryptionMode.getTagLength() <= 0
                || tags.size() == chunkCount : "tags len must be equals to chunkCount when tag strategy = APPEND_TO_END and tag length > 0";

        // Accumulates the total footer size: tag bytes plus MIN_SIZE once every field is counted.
        int footerLength = 0;

        SecretKeySpec secretKeySpec = new SecretKeySpec(directoryKey.asSecretKeySpec().getEncoded(), "HmacSHA256");
        Mac mac = null;
        try {
            mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKeySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } catch (InvalidKeyException e) {
            throw new IOException(e);
        }

        // Tags are written first and MACed in list order. A null list writes no tags, which
        // readFrom must then match with tag length 0.
        if (tags != null) {
            for (BytesRef br : tags) {
                delegate.writeBytes(br.bytes, br.offset, br.length);
                mac.update(br.bytes, br.offset, br.length);
                footerLength += br.length;
                assert br.length == encryptionMode.getTagLength();
            }
        }

        // Each field goes through updateHmac, so the bytes written and the bytes MACed are the
        // same array.
        delegate.writeBytes(updateHmac(Utils.longToBytesBE(plainTextFileSize), mac), Long.BYTES);
        footerLength += Long.BYTES;
        delegate.writeBytes(updateHmac(Utils.longToBytesBE(chunkCount), mac), Long.BYTES);
        footerLength += Long.BYTES;
        delegate.writeBytes(updateHmac(Utils.intToBytesBE(encryptionMode.getChunkSize()), mac), Integer.BYTES);
        footerLength += Integer.BYTES;

        byte[] encryptedFileKey = null;
        try {
            encryptedFileKey = KeyWrapUtil.encrypt(fileKey, directoryKey);

        } catch (InvalidKeyException e) {
            throw new IOException(e);
        } catch (IllegalBlockSizeException e) {
            throw new IOException(e);
        }
        // Only encryptedFileKey.length bytes are written and MACed; readFrom always reads 40.
        delegate.writeBytes(updateHmac(encryptedFileKey, encryptedFileKey.length, mac), encryptedFileKey.length);
        footerLength += encryptedFileKey.length;

        assert encryptedFileKey.length == WRAPPED_KEY_SIZE;

        // <<Mode
        delegate.writeBytes(updateHmac(Utils.intToBytesBE(encryptionMode.getModeBytes()), mac), Integer.BYTES);
        footerLength += Integer.BYTES;
        // <<footer length, mac, magic and regular lucene footer
        footerLength += Integer.BYTES + 32 + Integer.BYTES + CodecUtil.footerLength();

        // The footer length is final at this point: e.g. 3 GCM tags give 48 + MIN_SIZE. It is
        // MACed too, while the MAC itself, the magic and the Lucene footer written after it are
        // not covered.
        delegate.writeBytes(updateHmac(Utils.intToBytesBE(footerLength), mac), Integer.BYTES);

        // <<footerHash
        delegate.writeBytes(mac.doFinal(), 32);
        // <<magic
        delegate.writeBytes(Utils.intToBytesBE(MAGIC_BYTES), Integer.BYTES);
        // <<regular lucene footer
        CodecUtil.writeFooter(delegate);

    }

    /**
     * @return the generated or deserialised encryption key
     */
    public EncryptionMode.FileKey getFileKey() {
        return fileKey;
    }

    public EncryptionMode getMode() {
        return mode;
    }

    public long getChunkCount() {
        return chunkCount;
    }

    public long getPlainTextFileSize() {
        return plainTextFileSize;
    }

    /**
     * Plaintext left after all full chunks. For example, 1200000 bytes in 3 chunks of 524288 gives
     * 1200000 − 1048576 = 151424.
     */
    public int getLastChunkSize() {
        return (int) (getPlainTextFileSize() - (getChunkCount() - 1) * mode.getChunkSize());
    }

    /**
     * Chunk indices run from 0 to chunkCount − 1.
     */
    public boolean isLastChunk(final long chunk) {
        return chunk == getChunkCount() - 1;
    }

    /**
     * Tags sit right after the ciphertext, whose length equals the plaintext size. For example,
     * size 1200000, chunk 2 and tag length 16 give 1200032. Returns empty when the mode has no tag
     * or keeps tags inside chunks.
     */
    public Optional<Long> getTagOffsetForChunk(long chunk) {
        if (getMode().getTagLength() > 0 && mode.getTagStrategy() != TagStrategy.APPEND_TO_CHUNK) {
            return Optional.of(getPlainTextFileSize() + (chunk * getMode().getTagLength()));
        } else {
            return Optional.empty();
        }
    }

    public int getFooterLength() {
        return footerLength;
    }

    @Override
    public String toString() {
        return "Footer{" + "chunkCount=" + chunkCount + ", plainTextFileSize=" + plainTextFileSize + ", mode=" + mode + ", lastChunkSize="
                + getLastChunkSize() + '}';
    }

    /**
     * Feeds bytes into the MAC and returns the same array, so the write and the MAC update happen
     * in one expression.
     */
    private static byte[] updateHmac(byte[] in, Mac mac) {
        mac.update(in);
        return in;
    }

    private static byte[] updateHmac(byte[] in, int len, Mac mac) {
        mac.update(in, 0, len);
        return in;
    }

}
