/*
 * Starts one node shared by both tests, with a repository path but no cluster key settings, and
 * checks what the plugin does without keys. The first test expects the plugin to be listed and the
 * state API to report neither key as set. The second expects an encrypted index to stay
 * unallocated with an explanation and no shard folder on disk, and an encrypted repository to be
 * refused without writing its key file. The node is killed once, after all tests.
 */
package com.lanrinix.encryption.at.rest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A node started from the plugin zip with no key settings. */
class PluginStartIT {

    /**
     * Static because the node serves the whole class, so JUnit makes one folder for the class.
     */
    @TempDir
    static Path home;
    static NodeProcess node;

    @BeforeAll
    static void start() throws Exception {
        // path.repo lets the second test register an fs repository under home/repo.
        node = new NodeProcess(home, List.of("-Epath.repo=" + home.resolve("repo"))).start();
    }

    @AfterAll
    static void stop() throws Exception {
        node.close();
    }

    @Test
    void listsThePluginAndAnswersTheStateApi() throws Exception {
        assertTrue(node.ok("GET", "/_cat/plugins", null).contains("encryption-at-rest 1.0.0"));
        String state = node.call("GET", "/_encryption_at_rest/api/_state", null);
        // The index count is matched as any single digit, because the test order is not fixed and
        // the other test may already have created enc.
        assertTrue(state.matches("200 \\{\"is_public_key_set\":false,\"is_cluster_key_set\":false,\"number_of_encrypted_indices\":\\d\\}"), state);
    }

    @Test
    void encryptingPartsFailWithoutAClusterKey() throws Exception {
        // The short timeout lets the call return with shards_acknowledged false, because the
        // primary cannot be allocated without a cluster key.
        assertTrue(node.ok("PUT", "/enc?timeout=2s", "{\"settings\":{\"index.encryption_enabled\":true,\"number_of_replicas\":0}}")
            .contains("\"shards_acknowledged\":false"));
        String explain = node.ok("GET", "/_cluster/allocation/explain", "{\"index\":\"enc\",\"shard\":0,\"primary\":true}");
        assertTrue(explain.contains("No cluster key is set, so the encrypted shard [enc][0] can not get its directory key"), explain);
        try (Stream<Path> files = Files.walk(home.resolve("data/indices"))) {
            // No folder named index under data/indices means no shard ever opened a Lucene
            // directory.
            assertTrue(files.noneMatch(file -> file.getFileName().toString().equals("index")), "the shard wrote no index folder");
        }

        String repository = node.call("PUT", "/_snapshot/encbackup",
            "{\"type\":\"encrypted\",\"settings\":{\"storage_type\":\"fs\",\"location\":\"" + home.resolve("repo/enc") + "\"}}");
        assertTrue(repository.startsWith("500 ") && repository.contains("No cluster key is set"), repository);
        // The refused repository must leave no key file at its location.
        assertTrue(Files.notExists(home.resolve("repo/enc/encrypted_repository_key")));
    }
}
