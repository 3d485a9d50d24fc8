/*
 * Tests EncryptedRepositoryFactory without a node, built with null services, a KeyStore from empty
 * settings and BaseDependencies. One test checks the messages for a missing storage type, an
 * unsupported one and one that cannot be built. The other captures the metadata the factory passes
 * to the delegate's factory and checks the storage type and chunk_size set there.
 */
package com.lanrinix.encryption.at.rest.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanrinix.encryption.at.rest.plugin.KeyStore;
import com.lanrinix.encryption.at.rest.support.BaseDependencies;

import java.util.concurrent.atomic.AtomicReference;

import org.elasticsearch.cluster.metadata.RepositoryMetadata;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.SettingsException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class EncryptedRepositoryFactoryTest {

    private final EncryptedRepositoryFactory factory =
        new EncryptedRepositoryFactory(null, null, null, null, new KeyStore(Settings.EMPTY), new BaseDependencies());

    @Test
    void refusesAMissingOrUnsupportedStorageTypeAndOneWithoutFactory() {
        assertEquals("Setting storage_type hasn't been set. Supported are: [azure, fs, gcs, s3]",
            assertThrows(SettingsException.class, () -> create(Settings.EMPTY)).getMessage());
        assertEquals("Unsupported storage type hdfs for storage_type. Supported are: [azure, fs, gcs, s3]",
            assertThrows(SettingsException.class, () -> create(Settings.builder().put("storage_type", "hdfs").build())).getMessage());
        // s3 passes the type check, but the lookup used here returns null for every type, which
        // the factory reports as a failure to create it.
        assertEquals("Couldn't create repository type of s3",
            assertThrows(IllegalArgumentException.class, () -> create(Settings.builder().put("storage_type", "s3").build())).getMessage());
    }

    @ParameterizedTest
    @CsvSource({ "fs,,,32gb", "s3,,,128mb", "s3,false,,32gb", "fs,,64mb,64mb" })
    void forcesTheMaximumChunkSizeOnlyWhenNoneIsGivenForFsOrWithoutUploadRetry(String storageType, String uploadRetry, String chunkSize,
            String expected) {
        Settings.Builder settings = Settings.builder().put("storage_type", storageType);
        if (uploadRetry != null) {
            settings.put("support_upload_retry", uploadRetry);
        }
        if (chunkSize != null) {
            settings.put("chunk_size", chunkSize);
        }
        // Captures the delegate's metadata, then throws, so create stops there and no real
        // repository is built.
        AtomicReference<RepositoryMetadata> delegate = new AtomicReference<>();
        assertThrows(IllegalStateException.class, () -> factory.create(new RepositoryMetadata("repo", "encrypted", settings.build()),
            type -> metadata -> {
                delegate.set(metadata);
                throw new IllegalStateException("the delegate is built here");
            }));
        // The delegate receives the underlying storage type, not encrypted.
        assertEquals(storageType, delegate.get().type());
        assertEquals(expected, delegate.get().settings().get("chunk_size"));
    }

    private void create(Settings settings) throws Exception {
        // The lookup finds no factory for any type.
        factory.create(new RepositoryMetadata("repo", "encrypted", settings), type -> null);
    }
}
