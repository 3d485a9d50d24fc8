/*
 * Registers an encrypted snapshot repository backed by a local folder, snapshots one index, and
 * checks that the folder holds neither the document's word nor the index name as raw bytes. The
 * restore is then done twice, with a SIGTERM restart after each, so the repository must still be
 * readable after the node reopens it. Finally, an encrypted repository with no storage_type, with
 * hdfs or with s3 must each be refused with a 500.
 */
package com.lanrinix.encryption.at.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptedRepositoryIT {

    @TempDir
    Path home;

    @Test
    void snapshotsAndRestoresThroughAnEncryptedFsRepository() throws Exception {
        Path location = home.resolve("repo/encbackup");
        List<String> settings = new ArrayList<>(NodeProcess.keySettings(2048));
        // path.repo must contain the location, because Elasticsearch refuses fs repositories
        // outside it.
        settings.add("-Epath.repo=" + home.resolve("repo"));
        // The node home is a sibling of repo, so the repository folder is not inside the node's
        // own folder.
        try (NodeProcess node = new NodeProcess(home.resolve("node"), settings).start()) {
            node.ok("PUT", "/_snapshot/encbackup", "{\"type\":\"encrypted\",\"settings\":{\"storage_type\":\"fs\",\"location\":\"" + location + "\"}}");
            // No chunk_size was given for fs, so the factory forces 32gb, as
            // EncryptedRepositoryFactoryTest also checks.
            assertTrue(node.log().contains("Effective chunk_size for encbackup is 32gb"));
            node.ok("PUT", "/snapidx/_doc/1?refresh=true", "{\"text\":\"repositoryword alpha\"}");
            assertTrue(node.ok("PUT", "/_snapshot/encbackup/snap1?wait_for_completion=true", "{\"indices\":\"snapidx\"}")
                .contains("\"state\":\"SUCCESS\""));
            assertEquals(List.of(), NodeProcess.filesHolding(location, "repositoryword"));
            // In plain repositories the index name would appear in metadata blobs, so this shows
            // that those are encrypted too.
            assertEquals(List.of(), NodeProcess.filesHolding(location, "snapidx"));

            for (int start = 0; start < 2; start++) {
                assertTrue(node.ok("GET", "/_snapshot/encbackup/_all", null).contains("\"snapshot\":\"snap1\""));
                // The index is deleted first, because a restore cannot overwrite an open index of
                // the same name.
                node.ok("DELETE", "/snapidx", null);
                node.ok("POST", "/_snapshot/encbackup/snap1/_restore?wait_for_completion=true", null);
                assertTrue(node.ok("GET", "/snapidx/_search?q=repositoryword", null).contains("\"total\":{\"value\":1,"));
                node.stop();
                node.start();
            }

            for (String storage : new String[] { "", "\"storage_type\":\"hdfs\"", "\"storage_type\":\"s3\"" }) {
                String refused = node.call("PUT", "/_snapshot/other", "{\"type\":\"encrypted\",\"settings\":{" + storage + "}}");
                // s3 passes the supported-type check but fails when its repository type cannot be
                // created on this node.
                assertTrue(refused.matches("500 .*(hasn't been set|Unsupported storage type hdfs|Couldn't create repository type of s3).*"), refused);
            }
        }
    }
}
