/*
 * Indexes the same three documents into an encrypted and a plain index on a real node, then scans
 * each shard's folder on disk for a word from the documents. The word must appear only in the
 * plain index's files, while search and get on the encrypted index still return the text. It also
 * checks that the state API counts only encrypted indices and that the encrypted index is
 * searchable again after a SIGTERM restart. shardIndexFolder is also used by TranslogEncryptionIT
 * to find shard 0.
 */
package com.lanrinix.encryption.at.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptedIndexStoreIT {

    /**
     * Also used by TranslogEncryptionIT; ENCRYPTED turns on index.encryption_enabled and asks for
     * no replicas, so a single node can allocate every shard.
     */
    static final String MAPPINGS = "\"mappings\":{\"properties\":{\"text\":{\"type\":\"text\"}}}";
    static final String ENCRYPTED = "{\"settings\":{\"index.encryption_enabled\":true,\"number_of_replicas\":0}," + MAPPINGS + "}";

    @TempDir
    Path home;

    @Test
    void keepsLuceneFilesOfAnEncryptedIndexEncrypted() throws Exception {
        try (NodeProcess node = new NodeProcess(home, NodeProcess.keySettings(2048)).start()) {
            node.ok("PUT", "/enc", ENCRYPTED);
            node.ok("PUT", "/plain", "{\"settings\":{\"number_of_replicas\":0}," + MAPPINGS + "}");
            for (String index : new String[] { "enc", "plain" }) {
                for (int id = 1; id <= 3; id++) {
                    node.ok("PUT", "/" + index + "/_doc/" + id, "{\"text\":\"storeword number " + id + "\"}");
                }
            }
            // Refresh makes all three documents searchable, so the search below must count 3.
            node.ok("POST", "/_refresh", null);
            assertTrue(node.ok("GET", "/enc/_search?q=text:storeword", null).contains("\"total\":{\"value\":3,"));
            assertTrue(node.ok("GET", "/enc/_doc/2", null).contains("\"_source\":{\"text\":\"storeword number 2\"}"));

            // Zero matches in the encrypted shard while the plain shard has some shows that the
            // scan works and that the word is stored only encrypted.
            assertEquals(0, NodeProcess.filesHolding(shardIndexFolder(node, "enc"), "storeword").size());
            assertFalse(NodeProcess.filesHolding(shardIndexFolder(node, "plain"), "storeword").isEmpty());
            assertTrue(node.ok("GET", "/_encryption_at_rest/api/_state", null).contains("\"number_of_encrypted_indices\":1}"));
            // A second encrypted index raises the count from 1 to 2; the plain index is never
            // counted.
            node.ok("PUT", "/enc2", ENCRYPTED);
            assertTrue(node.ok("GET", "/_encryption_at_rest/api/_state", null).contains("\"number_of_encrypted_indices\":2}"));

            node.stop();
            node.start();
            // Waits until the shard is green again after the restart, so the search does not hit
            // an unassigned shard.
            node.ok("GET", "/_cluster/health/enc?wait_for_status=green&timeout=60s", null);
            assertTrue(node.ok("GET", "/enc/_search?q=text:storeword", null).contains("\"total\":{\"value\":3,"));
        }
    }

    /**
     * Reads the index UUID from the settings API and builds the path of shard 0's Lucene folder
     * under the node home, following the data/indices/uuid/shard/index layout.
     */
    static Path shardIndexFolder(NodeProcess node, String index) throws Exception {
        Matcher uuid = Pattern.compile("\"uuid\":\"([^\"]+)\"").matcher(node.ok("GET", "/" + index + "/_settings/index.uuid", null));
        assertTrue(uuid.find());
        return node.home.resolve("data/indices/" + uuid.group(1) + "/0/index");
    }
}
