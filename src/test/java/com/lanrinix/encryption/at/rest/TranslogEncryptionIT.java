package com.lanrinix.encryption.at.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TranslogEncryptionIT {

    @TempDir
    Path home;

    @Test
    void encryptsSourcesInTheTranslogAndReplaysThemAfterACrash() throws Exception {
        try (NodeProcess node = new NodeProcess(home, NodeProcess.keySettings(2048)).start()) {
            node.ok("PUT", "/enc", EncryptedIndexStoreIT.ENCRYPTED);
            node.ok("PUT", "/enc/_doc/1", "{\"text\":\"translogword one\"}");
            Path translog = EncryptedIndexStoreIT.shardIndexFolder(node, "enc").resolveSibling("translog");
            assertEquals(0, NodeProcess.filesHolding(translog, "translogword").size());
            assertFalse(NodeProcess.filesHolding(translog, "{\"_encrypted_tl_content\":\"").isEmpty());

            // the second realtime get of an unrefreshed document is the one ES would serve from the translog
            String one = node.ok("GET", "/enc/_doc/1", null);
            assertTrue(one.contains("\"_source\":{\"text\":\"translogword one\"}"), one);
            node.ok("PUT", "/enc/_doc/2", "{\"text\":\"translogword two\"}");
            String two = node.ok("GET", "/enc/_doc/2", null);
            assertTrue(two.contains("\"_version\":1,\"_seq_no\":1,\"_primary_term\":1,\"found\":true,\"_source\":{\"text\":\"translogword two\"}"),
                two);

            node.kill();
            node.start();
            node.ok("GET", "/_cluster/health/enc?wait_for_status=green&timeout=60s", null);
            assertTrue(node.ok("GET", "/enc/_search?q=text:translogword", null).contains("\"total\":{\"value\":2,"));
            assertEquals(two, node.ok("GET", "/enc/_doc/2", null));
            assertTrue(node.ok("PUT", "/enc/_doc/1", "{\"text\":\"translogword again\"}").contains("\"_version\":2,\"result\":\"updated\""));
            assertTrue(node.ok("PUT", "/enc/_doc/3", "{\"text\":\"translogword three\"}").contains("\"result\":\"created\""));
        }
    }
}
