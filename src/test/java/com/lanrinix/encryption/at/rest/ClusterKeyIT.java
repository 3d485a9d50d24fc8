/*
 * Starts real nodes with generated RSA key pairs and checks how the cluster key file under data is
 * created, kept across restarts and handled when it was written under another pair. The first test
 * reuses one NodeProcess for two start and stop cycles over the same home. The second runs two
 * nodes in turn over one home, each with a fresh pair, so the second node finds a file signed
 * under the first pair.
 */
package com.lanrinix.encryption.at.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClusterKeyIT {

    /**
     * State endpoint whose JSON reports the two key flags and the count of encrypted indices.
     */
    private static final String STATE = "/_encryption_at_rest/api/_state";

    @TempDir
    Path home;

    @Test
    void makesTheClusterKeyAndKeepsItAcrossARestart() throws Exception {
        NodeProcess node = new NodeProcess(home, NodeProcess.keySettings(2048));
        // If an assertion fails while the node runs, close kills it; after the loop's own stop,
        // close does nothing.
        try (node) {
            // Two starts over one home: the first creates the key file, the second must find and
            // accept it, so both report the same state.
            for (int start = 0; start < 2; start++) {
                node.start();
                assertEquals("200 {\"is_public_key_set\":true,\"is_cluster_key_set\":true,\"number_of_encrypted_indices\":0}",
                    node.call("GET", STATE, null));
                node.stop();
            }
        }
        // RSA-OAEP ciphertext and its signature, 256 bytes each
        assertEquals(512, Files.size(home.resolve("data/_encrypted_cluster_key")));
    }

    @Test
    void refusesAStoredKeyThatDoesNotVerifyWithAnotherPair() throws Exception {
        try (NodeProcess node = new NodeProcess(home, NodeProcess.keySettings(2048)).start()) {
            node.stop();
        }
        // Bytes written under the first pair, compared at the end to show that the refusing node
        // leaves the file untouched.
        byte[] stored = Files.readAllBytes(home.resolve("data/_encrypted_cluster_key"));
        try (NodeProcess node = new NodeProcess(home, NodeProcess.keySettings(2048)).start()) {
            assertTrue(node.call("GET", STATE, null).contains("\"is_public_key_set\":true,\"is_cluster_key_set\":false"));
            assertTrue(node.log().contains("ERROR The signature of the cluster key in " + home.resolve("data/_encrypted_cluster_key")
                + " does not verify with the configured public key, so no cluster key is set"), node.log());
        }
        assertArrayEquals(stored, Files.readAllBytes(home.resolve("data/_encrypted_cluster_key")));
    }
}
