/*
 * Checks the AESKey stream and SIV helpers against each other in memory. A wrapped key made from a
 * repository key encrypts a repeated text through either an input or an output stream.
 * decryptingIn must recover the text from both, fall back to a supplied plain stream when the
 * magic is missing, and fail on another key or a changed byte. The SIV pair is checked for its
 * exact output size and for binding the ciphertext to its additional data.
 */
package com.lanrinix.encryption.at.rest.key_management;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.util.List;

import org.elasticsearch.common.bytes.BytesArray;
import org.junit.jupiter.api.Test;

class AESKeyStreamTest {

    /**
     * A fresh repository key per test, since JUnit makes one instance per test method.
     */
    private final AESKey repositoryKey = AESKey.random();
    /**
     * 21 characters repeated 2000 times gives 42000 bytes of plain input.
     */
    private final byte[] plain = "a blob of a snapshot ".repeat(2000).getBytes(StandardCharsets.UTF_8);

    @Test
    void decryptingInReadsWhatEncryptingInAndEncryptingOutWrote() throws Exception {
        byte[] viaIn = repositoryKey.newRandomWrapped().encryptingIn(new ByteArrayInputStream(plain)).readAllBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (OutputStream encryptingOut = repositoryKey.newRandomWrapped().encryptingOut(out)) {
            encryptingOut.write(plain);
        }
        // Both encryption paths must give the same size and must decrypt with the repository key
        // that wrapped them.
        for (byte[] encrypted : List.of(viaIn, out.toByteArray())) {
            // 56-byte header and 16-byte tag
            assertEquals(plain.length + 72, encrypted.length);
            assertArrayEquals(plain, AESKey.decryptingIn(new ByteArrayInputStream(encrypted), repositoryKey, null).readAllBytes());
        }
    }

    @Test
    void decryptingInReadsABlobWithoutTheMagicAsPlain() throws Exception {
        // Plain bytes carry no magic, so decryptingIn returns the supplier's stream instead of
        // decrypting.
        assertArrayEquals(plain,
            AESKey.decryptingIn(new ByteArrayInputStream(plain), repositoryKey, () -> new ByteArrayInputStream(plain)).readAllBytes());
        // With no supplier, a blob without the magic yields null.
        assertNull(AESKey.decryptingIn(new ByteArrayInputStream(plain), repositoryKey, null));
    }

    @Test
    void decryptingInRefusesAnotherKeyAndAChangedByte() throws Exception {
        byte[] encrypted = repositoryKey.newRandomWrapped().encryptingIn(new ByteArrayInputStream(plain)).readAllBytes();
        // Another repository key already fails when the header's wrapped key is opened, before any
        // data is read.
        assertThrows(InvalidKeyException.class, () -> AESKey.decryptingIn(new ByteArrayInputStream(encrypted), AESKey.random(), null));
        // Byte 100 lies past the 56-byte header, so the flip changes ciphertext and reading to the
        // end must throw an IOException.
        encrypted[100] ^= 1;
        assertThrows(IOException.class, () -> AESKey.decryptingIn(new ByteArrayInputStream(encrypted), repositoryKey, null).readAllBytes());
    }

    @Test
    void sivDecryptsOnlyWithTheAadItWasEncryptedWith() throws Exception {
        AESKey shardKey = AESKey.random();
        byte[] source = "{\"text\":\"a source\"}".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = shardKey.newRandomWrapped().encryptWithSiv(new BytesArray(source), "id-1".getBytes(StandardCharsets.UTF_8));
        // The wrapped key, then a ciphertext as long as the source, then a 16-byte tag; for this
        // 19-byte source that is WrappedAESKey.LENGTH + 35.
        assertEquals(WrappedAESKey.LENGTH + source.length + 16, encrypted.length);
        assertArrayEquals(source, AESKey.decryptWithSiv(encrypted, shardKey, "id-1".getBytes(StandardCharsets.UTF_8)).array());
        // The same key with other additional data must fail, because SIV authenticates the data
        // together with the ciphertext.
        assertThrows(IOException.class, () -> AESKey.decryptWithSiv(encrypted, shardKey, "id-2".getBytes(StandardCharsets.UTF_8)));
    }
}
