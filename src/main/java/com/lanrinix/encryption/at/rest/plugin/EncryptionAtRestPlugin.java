/*
 * Registers the plugin's parts with Elasticsearch around one KeyStore. The constructor builds the
 * key store from node settings, and createComponents loads the cluster key and builds the translog
 * listener. The later hooks pass the key store to the state REST handler, the repository factory
 * and the directory factory. Each index decides through index.encryption_enabled: a settings
 * provider turns it into the encrypted store type, onIndexModule attaches the listener, and
 * getEngineFactory swaps in an engine whose gets skip the translog. Shard directory keys are
 * derived from the cluster key by directoryKey.
 */
package com.lanrinix.encryption.at.rest.plugin;

import static com.lanrinix.encryption.at.rest.plugin.EncryptionAtRestPluginSettings.INDEX_ENCRYPTION_ENABLED;

import com.lanrinix.encryption.at.rest.index.CryptoTranslogIndexingOperationListener;
import com.lanrinix.encryption.at.rest.index.EncryptedTranslogContentFieldMapper;
import com.lanrinix.encryption.at.rest.key_management.ClusterKeK;
import com.lanrinix.encryption.at.rest.key_management.WrappedAESKey;
import com.lanrinix.encryption.at.rest.key_management.WrappedAESKeyContainer;
import com.lanrinix.encryption.at.rest.lucene.encryption.CryptoNIOFSDirectory;
import com.lanrinix.encryption.at.rest.lucene.encryption.DirectoryKey;
import com.lanrinix.encryption.at.rest.lucene.encryption.EncryptionMode;
import com.lanrinix.encryption.at.rest.repo.EncryptedRepositoryFactory;
import com.lanrinix.encryption.at.rest.rest.GetEncryptionAtRestStateApiAction;
import com.lanrinix.encryption.at.rest.support.BaseDependencies;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.IndexScopedSettings;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.SettingsFilter;
import org.elasticsearch.common.util.BigArrays;
import org.elasticsearch.env.Environment;
import org.elasticsearch.features.NodeFeature;
import org.elasticsearch.index.IndexModule;
import org.elasticsearch.index.IndexSettingProvider;
import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.engine.EngineFactory;
import org.elasticsearch.index.engine.InternalEngine;
import org.elasticsearch.index.mapper.DocumentParser;
import org.elasticsearch.index.mapper.MappingLookup;
import org.elasticsearch.index.mapper.MetadataFieldMapper;
import org.elasticsearch.index.shard.ShardPath;
import org.elasticsearch.index.store.FsDirectoryFactory;
import org.elasticsearch.indices.recovery.RecoverySettings;
import org.elasticsearch.plugins.ActionPlugin;
import org.elasticsearch.plugins.EnginePlugin;
import org.elasticsearch.plugins.IndexStorePlugin;
import org.elasticsearch.plugins.MapperPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.plugins.RepositoryPlugin;
import org.elasticsearch.repositories.RepositoriesMetrics;
import org.elasticsearch.repositories.Repository;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestHandler;
import org.elasticsearch.xcontent.NamedXContentRegistry;

/**
 * The class Elasticsearch loads. It makes the one KeyStore and hands it to every part: the state
 * API, the encrypted store and translog of indices created with index.encryption_enabled, and the
 * encrypted repository type.
 */
public class EncryptionAtRestPlugin extends Plugin implements ActionPlugin, EnginePlugin, IndexStorePlugin, MapperPlugin, RepositoryPlugin {

    /**
     * The index.store.type that an encrypted index gets when it is created.
     */
    public static final String STORE_TYPE = "encrypted";
    /**
     * This has the same string as STORE_TYPE, but repository types and store types are looked up
     * in separate maps.
     */
    public static final String REPOSITORY_TYPE = "encrypted";
    private static final String DIRECTORY_KEY_FILENAME = "_encrypted_directory_key";

    /**
     * One instance is built in the constructor and shared by the REST handler, the repository
     * factory, the directory factory and the translog listener.
     */
    private final KeyStore keyStore;
    /**
     * Both this and translogListener stay null until createComponents runs. getRestHandlers and
     * onIndexModule pass them on, so they rely on that call coming first.
     */
    private ClusterService clusterService;
    private CryptoTranslogIndexingOperationListener translogListener;

    public EncryptionAtRestPlugin(Settings settings) {
        // Made here, since Elasticsearch asks for the repository types before it creates the components.
        this.keyStore = new KeyStore(settings);
    }

    @Override
    public Collection<?> createComponents(PluginServices services) {
        // The cluster key file lives only in the first node data path. On any failure init logs
        // and leaves the key unset instead of throwing, so the node still starts, but it has no
        // cluster key.
        keyStore.init(services.nodeEnvironment().nodeDataPaths()[0]);
        clusterService = services.clusterService();
        // A single listener instance is created here, and onIndexModule attaches it to every
        // encrypted index.
        translogListener = new CryptoTranslogIndexingOperationListener(keyStore, services.indicesService(), false);
        return List.of();
    }

    @Override
    public List<Setting<?>> getSettings() {
        return EncryptionAtRestPluginSettings.ALL;
    }

    @Override
    public Collection<RestHandler> getRestHandlers(Settings settings, NamedWriteableRegistry namedWriteableRegistry,
            RestController restController, ClusterSettings clusterSettings, IndexScopedSettings indexScopedSettings,
            SettingsFilter settingsFilter, IndexNameExpressionResolver indexNameExpressionResolver,
            Supplier<DiscoveryNodes> nodesInCluster, Predicate<NodeFeature> clusterSupportsFeature) {
        // This uses the clusterService stored by createComponents.
        return List.of(new GetEncryptionAtRestStateApiAction(clusterService, keyStore));
    }

    @Override
    public Map<String, Repository.Factory> getRepositories(Environment env, NamedXContentRegistry namedXContentRegistry,
            ClusterService clusterService, BigArrays bigArrays, RecoverySettings recoverySettings,
            RepositoriesMetrics repositoriesMetrics) {
        // The factory gets the same KeyStore, so repository keys are wrapped by the same cluster
        // key as the shard directory keys.
        return Map.of(REPOSITORY_TYPE, new EncryptedRepositoryFactory(bigArrays, namedXContentRegistry, clusterService,
            recoverySettings, keyStore, new BaseDependencies()));
    }

    /**
     * Elasticsearch picks an index's directory only by index.store.type, so an index created with
     * encryption enabled gets the encrypted store type then.
     */
    @Override
    public Collection<IndexSettingProvider> getAdditionalIndexSettingProviders(IndexSettingProvider.Parameters parameters) {
        // Runs at index creation on the requested settings. For example, index.encryption_enabled
        // true adds index.store.type encrypted, and false adds nothing. Because the flag is Final,
        // the store type cannot later disagree with it.
        return List.of((indexName, dataStreamName, templateIndexMode, metadata, resolvedAt, settings, mappings) ->
            INDEX_ENCRYPTION_ENABLED.getFrom(settings)
                ? Settings.builder().put(IndexModule.INDEX_STORE_TYPE_SETTING.getKey(), STORE_TYPE).build()
                : Settings.EMPTY);
    }

    @Override
    public Map<String, DirectoryFactory> getDirectoryFactories() {
        // Called for each shard as its store opens.
        return Map.of(STORE_TYPE, (indexSettings, shardPath) -> {
            // Taken as the directory is built, so a shard without a cluster key fails before it writes a file.
            final DirectoryKey directoryKey = directoryKey(shardPath);
            // The supplier returns the one key fetched above, so the directory never reads the key
            // file again.
            return new CryptoNIOFSDirectory(shardPath.resolveIndex(), indexSettings.getValue(FsDirectoryFactory.INDEX_LOCK_FACTOR_SETTING),
                () -> directoryKey, new EncryptionMode.JCEAESGcmMode(512 * 1024));
        });
    }

    @Override
    public void onIndexModule(IndexModule indexModule) {
        // The check reads the index's own settings, so the listener is attached only to encrypted
        // indices.
        if (INDEX_ENCRYPTION_ENABLED.getFrom(indexModule.getSettings())) {
            indexModule.addIndexOperationListener(translogListener);
        }
    }

    @Override
    public Map<String, MetadataFieldMapper.TypeParser> getMetadataMappers() {
        // Registered without regard to any index setting, so any document parse that meets the
        // field finds this mapper.
        return Map.of(EncryptedTranslogContentFieldMapper.NAME, EncryptedTranslogContentFieldMapper.PARSER);
    }

    /**
     * The translog of an encrypted index holds encrypted sources, so its realtime gets read Lucene,
     * refreshed when needed, and never the translog.
     */
    @Override
    public Optional<EngineFactory> getEngineFactory(IndexSettings indexSettings) {
        // Returning empty lets Elasticsearch use its default engine for indices that are not
        // encrypted.
        if (!INDEX_ENCRYPTION_ENABLED.getFrom(indexSettings.getSettings())) {
            return Optional.empty();
        }
        return Optional.of(config -> new InternalEngine(config) {
            @Override
            public GetResult get(Get get, MappingLookup mappingLookup, DocumentParser documentParser,
                    Function<Searcher, Searcher> searcherWrapper) {
                // Copies the request field by field, but sets the read-from-translog flag to
                // false. Realtime stays as the caller asked, so the base get can still refresh
                // before it reads Lucene.
                final Get fromLucene = new Get(get.realtime(), false, get.id()).version(get.version()).versionType(get.versionType())
                    .setIfSeqNo(get.getIfSeqNo()).setIfPrimaryTerm(get.getIfPrimaryTerm());
                return super.get(fromLucene, mappingLookup, documentParser, searcherWrapper);
            }
        });
    }

    /**
     * The shard's directory key: a random key wrapped by the cluster key and kept in the shard's
     * data path, outside index/, which Elasticsearch cleans. Made on first use, unwrapped on later ones.
     */
    private DirectoryKey directoryKey(ShardPath shardPath) throws IOException {
        // The key store is asked each time a directory is built, so the shard fails here when init
        // left no cluster key.
        final ClusterKeK clusterKeK = keyStore.getClusterKeK();
        if (clusterKeK == null) {
            throw new IllegalStateException("No cluster key is set, so the encrypted shard " + shardPath.getShardId()
                + " can not get its directory key");
        }
        final Path storedFile = shardPath.getDataPath().resolve(DIRECTORY_KEY_FILENAME);
        try {
            // The exists check is paired with CREATE_NEW below. If two builds race on a new shard,
            // the second write fails instead of replacing a key that data may already use.
            if (Files.exists(storedFile)) {
                // A GeneralSecurityException from unwrapping or creating the key is rethrown below
                // as an IOException naming the file.
                return DirectoryKey.fromBytes(clusterKeK.unwrapAESKey(new WrappedAESKey(Files.readAllBytes(storedFile))).bytes());
            }
            final WrappedAESKeyContainer key = clusterKeK.newRandomWrapped();
            // The shard data path may not exist yet for a new shard; createDirectories does
            // nothing when it already exists.
            Files.createDirectories(shardPath.getDataPath());
            // SYNC and DSYNC force the wrapped key to disk before the key is returned for use.
            Files.write(storedFile, key.wrappedAESKey().bytes(), StandardOpenOption.WRITE, StandardOpenOption.SYNC,
                StandardOpenOption.DSYNC, StandardOpenOption.CREATE_NEW);
            // The first use returns the plain key from the container, so it needs no unwrap.
            return DirectoryKey.fromBytes(key.aesKey().bytes());
        } catch (GeneralSecurityException e) {
            throw new IOException("The directory key in " + storedFile + " can not be unwrapped or made with the cluster key", e);
        }
    }
}
