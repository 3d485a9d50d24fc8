/*
 * Drives CryptoNIOFSDirectory directly with Lucene, with 8192-byte chunks and a random 32-byte
 * DirectoryKey, and no node. Indexing and search run under the GCM, CTR and null modes, after
 * which a plain NIOFSDirectory reads the commit point to show that segment metadata stays
 * readable. Other tests write raw files through createOutput and read them through openInput. They
 * check that another key, or a flipped byte in the data or the footer, makes reading fail, and
 * that seeks, clones and slices return the right bytes across chunk boundaries. filesHolding from
 * NodeProcess scans the folder for plain text.
 */
package com.lanrinix.encryption.at.rest.lucene.encryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanrinix.encryption.at.rest.NodeProcess;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.stream.Stream;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.NIOFSDirectory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class CryptoNIOFSDirectoryTest {

    /**
     * A small chunk size, so a few kilobytes of test data already span several chunks.
     */
    private static final int CHUNK = 8192;
    private static final SecureRandom RANDOM = new SecureRandom();

    @TempDir
    Path path;

    /**
     * One random key per test; each supplier lambda returns this same key to every directory that
     * must read the files back.
     */
    private final DirectoryKey key = DirectoryKey.fromBytes(randomBytes(32));

    /**
     * The null mode is the control: its files must contain the plain text.
     */
    static Stream<EncryptionMode> modes() {
        return Stream.of(new EncryptionMode.JCEAESGcmMode(CHUNK), new EncryptionMode.JCEAESCtrMode(CHUNK), new EncryptionMode.NullMode(CHUNK));
    }

    @ParameterizedTest
    @MethodSource("modes")
    void indexesAndSearchesWithFilesEncryptedButSegmentMetadata(EncryptionMode mode) throws IOException {
        try (Directory directory = new CryptoNIOFSDirectory(path, () -> key, mode)) {
            try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig())) {
                // All 2000 documents share one term, so the term count shows every document was
                // read back.
                for (int i = 0; i < 2000; i++) {
                    Document doc = new Document();
                    doc.add(new TextField("text", "plainsecret number " + i, Field.Store.YES));
                    writer.addDocument(doc);
                }
            }
            try (DirectoryReader reader = DirectoryReader.open(directory)) {
                IndexSearcher searcher = new IndexSearcher(reader);
                assertEquals(2000, searcher.count(new TermQuery(new Term("text", "plainsecret"))));
                // Finding the document for term 1234 and loading its stored field reads stored
                // fields back through the directory.
                assertEquals("plainsecret number 1234",
                    searcher.storedFields().document(searcher.search(new TermQuery(new Term("text", "1234")), 1).scoreDocs[0].doc).get("text"));
            }
        }
        // segments_N and .si stay plain, so Lucene reads the commit without the key
        assertEquals(2000, SegmentInfos.readLatestCommit(new NIOFSDirectory(path)).totalMaxDoc());
        // The word is on disk exactly when the mode is NullMode; under GCM and CTR no file may
        // contain it.
        assertEquals(mode instanceof EncryptionMode.NullMode, !NodeProcess.filesHolding(path, "plainsecret").isEmpty());
    }

    @Test
    void refusesAnotherDirectoryKey() throws IOException {
        try (Directory directory = new CryptoNIOFSDirectory(path, () -> key, EncryptionMode.Gcm512k);
                IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig())) {
            writer.addDocument(new Document());
        }
        try (Directory other = new CryptoNIOFSDirectory(path, () -> DirectoryKey.fromBytes(randomBytes(32)), EncryptionMode.Gcm512k)) {
            // Opening the index with a different key must throw an IOException.
            assertThrows(IOException.class, () -> DirectoryReader.open(other));
        }
    }

    @Test
    void refusesAChangedByteInTheDataOrTheFooter() throws IOException {
        // Two full chunks plus 100 bytes, so the file ends in a partial chunk before the footer.
        byte[] data = randomBytes(2 * CHUNK + 100);
        try (Directory directory = new CryptoNIOFSDirectory(path, () -> key, new EncryptionMode.JCEAESGcmMode(CHUNK))) {
            // Each name gets a fresh file, so the footer case is not affected by damage from the
            // data case.
            for (String name : new String[] { "data", "footer" }) {
                try (IndexOutput out = directory.createOutput(name, IOContext.DEFAULT)) {
                    out.writeBytes(data, data.length);
                }
                long size = Files.size(path.resolve(name));
                // For data the flip is at CHUNK + 7, inside the second chunk; for footer it is 3
                // bytes into the last Footer.MIN_SIZE bytes of the file.
                flipByte(path.resolve(name), name.equals("data") ? CHUNK + 7 : size - Footer.MIN_SIZE + 3);
                // The read covers the whole file, so it reaches the damaged byte in either case.
                assertThrows(IOException.class, () -> {
                    try (IndexInput in = directory.openInput(name, IOContext.DEFAULT)) {
                        in.readBytes(new byte[data.length], 0, data.length);
                    }
                });
            }
        }
    }

    @Test
    void readsAcrossChunkBoundariesThroughClonesAndSlices() throws IOException {
        byte[] data = randomBytes(3 * CHUNK + 100);
        try (Directory directory = new CryptoNIOFSDirectory(path, () -> key, new EncryptionMode.JCEAESGcmMode(CHUNK))) {
            try (IndexOutput out = directory.createOutput("file", IOContext.DEFAULT)) {
                // Written in three calls, one of them a single byte, so the output must buffer
                // correctly across the split at 5000.
                out.writeBytes(data, 0, 5000);
                out.writeByte(data[5000]);
                out.writeBytes(data, 5001, data.length - 5001);
            }
            try (IndexInput in = directory.openInput("file", IOContext.DEFAULT)) {
                assertEquals(data.length, in.length());
                // Reading CHUNK + 20 bytes from CHUNK - 10 covers offsets 8182 up to 16394,
                // crossing the boundaries at 8192 and 16384.
                in.seek(CHUNK - 10);
                assertArrayEquals(Arrays.copyOfRange(data, CHUNK - 10, 2 * CHUNK + 10), readBytes(in, CHUNK + 20));

                // The clone seeks on its own to one byte before the second boundary, so its two
                // reads come from two chunks.
                IndexInput clone = in.clone();
                clone.seek(2 * CHUNK - 1);
                assertArrayEquals(Arrays.copyOfRange(data, 2 * CHUNK - 1, 2 * CHUNK + 1), new byte[] { clone.readByte(), clone.readByte() });

                // The slice starts at CHUNK - 5 = 8187 and holds 16489 bytes, so it ends at 24676,
                // the end of the file.
                IndexInput slice = in.slice("slice", CHUNK - 5, 2 * CHUNK + 105);
                assertEquals(2 * CHUNK + 105, slice.length());
                // Offset CHUNK in the slice is file offset 2 * CHUNK - 5; the remaining CHUNK +
                // 105 bytes reach the slice's end, so the next readByte must fail.
                slice.seek(CHUNK);
                assertArrayEquals(Arrays.copyOfRange(data, 2 * CHUNK - 5, data.length), readBytes(slice, CHUNK + 105));
                assertThrows(IOException.class, slice::readByte);
            }
        }
    }

    private static void flipByte(Path file, long position) throws IOException {
        // Inverts every bit of one byte in place; positional read and write leave the channel
        // position alone.
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ, StandardOpenOption.WRITE)) {
            java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(1);
            channel.read(b, position);
            // rewind resets the buffer position after the read, so the write sends the changed
            // byte.
            b.put(0, (byte) ~b.get(0)).rewind();
            channel.write(b, position);
        }
    }

    private static byte[] readBytes(IndexInput in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readBytes(bytes, 0, length);
        return bytes;
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
