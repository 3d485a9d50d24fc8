/*
 * Writes documents to an encrypted index on a real node and checks that the shard's translog holds
 * them only encrypted, carrying an _encrypted_tl_content field instead of the source. It then
 * reads unrefreshed documents back and stores a CBOR-encoded source while the slow log converts
 * every source to JSON. Next it kills the node with SIGKILL and checks that translog replay brings
 * back all three documents with their versions and sequence numbers. After replay, an update and a
 * new create must behave as on a node that never crashed.
 */
package com.lanrinix.encryption.at.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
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
            // The translog folder is the sibling of the shard's Lucene index folder.
            Path translog = EncryptedIndexStoreIT.shardIndexFolder(node, "enc").resolveSibling("translog");
            assertEquals(0, NodeProcess.filesHolding(translog, "translogword").size());
            // The marker shows the translog holds encrypted sources, so the word's absence is not
            // just an empty translog.
            assertFalse(NodeProcess.filesHolding(translog, "{\"_encrypted_tl_content\":\"").isEmpty());

            // the second realtime get of an unrefreshed document is the one ES would serve from the translog
            String one = node.ok("GET", "/enc/_doc/1", null);
            assertTrue(one.contains("\"_source\":{\"text\":\"translogword one\"}"), one);
            node.ok("PUT", "/enc/_doc/2", "{\"text\":\"translogword two\"}");
            // Kept whole and compared after the crash, to show that replay keeps version, seq_no
            // and primary term.
            String two = node.ok("GET", "/enc/_doc/2", null);
            assertTrue(two.contains("\"_version\":1,\"_seq_no\":1,\"_primary_term\":1,\"found\":true,\"_source\":{\"text\":\"translogword two\"}"),
                two);

            // a CBOR source, {"text":"translogword cbor"}, with the slow log converting each source to JSON
            node.ok("PUT", "/enc/_settings", "{\"index.indexing.slowlog.threshold.index.warn\":\"0ms\"}");
            byte[] cbor = ("\u00a1\u0064text\u0071translogword cbor").getBytes(StandardCharsets.ISO_8859_1);
            // The CBOR body is sent with its own content type; 201 means the document was created.
            assertEquals("201", node.call("PUT", "/enc/_doc/4", "application/cbor", cbor).substring(0, 3));
            // A failure to convert the stored source for the slow log would appear in node.log.
            assertFalse(node.log().contains("failed to convert source for slow log entry"));

            // SIGKILL flushes nothing, so the restarted node must rebuild documents 1, 2 and 4
            // from the encrypted translog.
            node.kill();
            node.start();
            node.ok("GET", "/_cluster/health/enc?wait_for_status=green&timeout=60s", null);
            // Three hits, for documents 1, 2 and 4; document 3 is only written after the restart.
            assertTrue(node.ok("GET", "/enc/_search?q=text:translogword", null).contains("\"total\":{\"value\":3,"));
            assertTrue(node.ok("GET", "/enc/_doc/4", null).contains("\"_source\":{\"text\":\"translogword cbor\"}"));
            assertEquals(two, node.ok("GET", "/enc/_doc/2", null));
            // Version 2 shows that document 1 came back with its version, so this write updates it
            // rather than creating it.
            assertTrue(node.ok("PUT", "/enc/_doc/1", "{\"text\":\"translogword again\"}").contains("\"_version\":2,\"result\":\"updated\""));
            assertTrue(node.ok("PUT", "/enc/_doc/3", "{\"text\":\"translogword three\"}").contains("\"result\":\"created\""));
        }
    }
}
