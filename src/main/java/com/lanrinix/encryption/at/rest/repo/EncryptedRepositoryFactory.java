/*
 * Builds encrypted snapshot repositories by wrapping a repository of another registered type. The
 * two-argument create reads storage_type from the repository settings and checks it against the
 * supported list. It then resolves that type's factory through the supplied lookup and creates the
 * underlying blob store repository with the same name and settings, plus a settled chunk_size. The
 * result is an EncryptedRepository that holds the underlying repository, the original metadata,
 * the services given to the constructor and the same chunk size.
 */
package com.lanrinix.encryption.at.rest.repo;

import com.lanrinix.encryption.at.rest.plugin.KeyStore;
import com.lanrinix.encryption.at.rest.support.BaseDependencies;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.cluster.metadata.RepositoryMetadata;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.SettingsException;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.util.BigArrays;
import org.elasticsearch.indices.recovery.RecoverySettings;
import org.elasticsearch.repositories.Repository;
import org.elasticsearch.repositories.blobstore.BlobStoreRepository;
import org.elasticsearch.xcontent.NamedXContentRegistry;

public class EncryptedRepositoryFactory implements Repository.Factory {

    private static Logger logger = LogManager.getLogger(EncryptedRepositoryFactory.class);
    
    /**
     * Names the underlying repository type; it has no default, so create checks that it is present
     * before reading it.
     */
    public static final Setting<String> STORAGE_TYPE_SETTING = Setting.simpleString("storage_type", Setting.Property.NodeScope);
    /**
     * Upper bound of chunk_size, and also the value forced when no chunk size was given for fs or
     * for non-retrying storage.
     */
    private static ByteSizeValue CHUNK_SIZE_MAX = new ByteSizeValue(32, ByteSizeUnit.GB);
    /**
     * Defaults to 128 MB; values outside 8 MB to 32 GB are rejected when the setting is read.
     */
    public static final Setting<ByteSizeValue> CHUNK_SIZE_SETTING = Setting.byteSizeSetting("chunk_size",
            new ByteSizeValue(128, ByteSizeUnit.MB),
            new ByteSizeValue(8, ByteSizeUnit.MB), CHUNK_SIZE_MAX);
    /**
     * Read from the repository settings; when false, an unset chunk_size is raised to the maximum.
     */
    public static final Setting<Boolean> SUPPORT_UPLOAD_RETRY = Setting.boolSetting("support_upload_retry", true);
    public static final List<String> SUPPORTED_STORAGE_TYPES = List.of("azure", "fs", "gcs", "s3");
    
    private final RecoverySettings recoverySettings;
    private final BigArrays bigArrays;
    private final NamedXContentRegistry namedXContentRegistry;
    private final ClusterService clusterService;
    private final KeyStore keyStore;
    
    public EncryptedRepositoryFactory(BigArrays bigArrays, NamedXContentRegistry namedXContentRegistry, ClusterService clusterService,
            RecoverySettings recoverySettings, KeyStore keyStore, BaseDependencies baseDependencies) {
        this.bigArrays = bigArrays;
        this.namedXContentRegistry = namedXContentRegistry;
        this.clusterService = clusterService;
        this.recoverySettings = recoverySettings;
        // Only the key store is checked for null here; the other services are passed on unchanged
        // to each created repository.
        this.keyStore = Objects.requireNonNull(keyStore, "KeyStore must not be null");
    }

    @Override
    public Repository create(RepositoryMetadata metadata) throws Exception {
        // Without the type lookup the underlying storage factory can't be resolved, so this
        // variant always fails.
        throw new UnsupportedOperationException("Couldn't create a encrypted repository without storage type set");
    }
    
    @Override
    public Repository create(RepositoryMetadata metadata, Function<String, Repository.Factory> typeLookup) throws Exception {
        // A missing storage_type fails fast with the list of accepted values, before any lookup
        // happens.
        if (!STORAGE_TYPE_SETTING.exists(metadata.settings())) {
            throw new SettingsException("Setting " + STORAGE_TYPE_SETTING.getKey() + " hasn't been set. Supported are: " + SUPPORTED_STORAGE_TYPES);
        }
        var storageType = STORAGE_TYPE_SETTING.get(metadata.settings());
        if(!SUPPORTED_STORAGE_TYPES.contains(storageType)) {
            throw new SettingsException("Unsupported storage type " + storageType + " for " + STORAGE_TYPE_SETTING.getKey() + ". Supported are: " + SUPPORTED_STORAGE_TYPES);
        }
        
        // The lookup can return null for a type that passed the list check but has no factory
        // registered.
        Repository.Factory storageFactory = typeLookup.apply(storageType);
        if (Objects.isNull(storageFactory)) {
            throw new IllegalArgumentException("Couldn't create repository type of " + storageType);
        }
        //force max chunk size only if there has been no value set before
        var calculatedChunkSize = CHUNK_SIZE_SETTING.get(metadata.settings());
        // hasValue checks the raw key, so an explicit chunk_size is kept as given, even one equal
        // to the default. Example: s3 with no chunk_size and retry left at true keeps 128 MB,
        // while fs, or s3 with support_upload_retry false, gets 32 GB.
        if(!metadata.settings().hasValue(CHUNK_SIZE_SETTING.getKey())) {
            //only force max chunk size for fs storage and for storages that do not retry uploading a part
            if(storageType.equalsIgnoreCase("fs") || !SUPPORT_UPLOAD_RETRY.get(metadata.settings())) {
                calculatedChunkSize = CHUNK_SIZE_MAX;
            }      
        }
        logger.info("Effective chunk_size for {} is {}", metadata.name(), calculatedChunkSize);
        // The computed size is written back so the underlying repository is created with the same
        // chunk size that is passed to the wrapper.
        Settings newMetadataSettings = Settings.builder()
                .put(metadata.settings())
                .put(CHUNK_SIZE_SETTING.getKey(), calculatedChunkSize).build();
        // The delegate gets the storage type as its repository type in place of the encrypted
        // type. Its factory must return a BlobStoreRepository, or the cast throws
        // ClassCastException.
        BlobStoreRepository delegateRepo = (BlobStoreRepository) storageFactory.create(new RepositoryMetadata(metadata.name(), storageType, newMetadataSettings));
        
        // The wrapper keeps the caller's original metadata, not the rewritten settings, and
        // receives the chunk size separately.
        return new EncryptedRepository(bigArrays, delegateRepo, metadata, namedXContentRegistry, clusterService, recoverySettings, keyStore, calculatedChunkSize);
    }
}
