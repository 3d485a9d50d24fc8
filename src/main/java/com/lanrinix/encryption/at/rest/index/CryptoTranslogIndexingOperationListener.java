package com.lanrinix.encryption.at.rest.index;

import com.lanrinix.encryption.at.rest.key_management.AESKey;
import com.lanrinix.encryption.at.rest.key_management.WrappedAESKey;
import com.lanrinix.encryption.at.rest.key_management.WrappedAESKeyContainer;
import com.lanrinix.encryption.at.rest.plugin.KeyStore;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.index.IndexService;
import org.elasticsearch.index.engine.Engine;
import org.elasticsearch.index.mapper.ParsedDocument;
import org.elasticsearch.index.mapper.SourceToParse;
import org.elasticsearch.index.shard.IndexingOperationListener;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.index.shard.ShardPath;
import org.elasticsearch.indices.IndicesService;
import org.elasticsearch.xcontent.XContentType;

/**
 * Encrypts document sources before they are written to the translog and
 * decrypts them again when the translog is replayed locally
 */
public class CryptoTranslogIndexingOperationListener implements IndexingOperationListener {

	private final static Logger logger = LogManager.getLogger(CryptoTranslogIndexingOperationListener.class);
	private final static String FILENAME = "_encrypted_translog_key";

	/**
	 * Shard key per shard, either unwrapped from the key file or newly created and written there.
	 * At most 1000 shards are kept, and an entry expires after 60 minutes without use. It is then
	 * reloaded from the file.
	 */
	private final Cache<ShardId, AESKey> perShardKekWrappedKeyCache = CacheBuilder.newBuilder().maximumSize(1000)
			.expireAfterAccess(Duration.ofMinutes(60))
			.removalListener(e -> logger.trace("Invalidate perShardKekWrappedKeyCache entry because of {}", e.getCause())).build();

	/**
	 * Data key per shard, derived from the shard key. It is replaced at most every 60 minutes
	 * after creation, whether or not it is used. Documents of a shard share it until then.
	 */
	private final Cache<ShardId, WrappedAESKeyContainer> wrappedKeyCache = CacheBuilder.newBuilder().maximumSize(1000)
			.expireAfterWrite(Duration.ofMinutes(60))
			.removalListener(e -> logger.trace("Invalidate wrappedKeyCache entry because of {}", e.getCause())).build();

	private final KeyStore keyStore;
	private final IndicesService indicesService;
	private final boolean onlyDecrypt;

	public CryptoTranslogIndexingOperationListener(KeyStore keyStore, IndicesService indicesService, boolean onlyDecrypt) {
		super();
		this.keyStore = Objects.requireNonNull(keyStore, "keyStore must not be null");
		this.indicesService = Objects.requireNonNull(indicesService, "indicesService must not be null");
		this.onlyDecrypt = onlyDecrypt;
	}

	@Override
	public Engine.Index preIndex(ShardId shardId, Engine.Index operation) {

		try {
			preIndex0(shardId, operation);
			return null;
		} catch (Exception e) {
			// Clears the parsed docs and source before rethrowing, so a failed operation carries
			// no plaintext further.
			logger.error("preIndex Error {}", e, e);
			// make sure to never store any unencrypted index in any case
			operation.parsedDoc().docs().clear();
			operation.parsedDoc().setSource(null, null);
			throw new RuntimeException(e);
		}


	}

	private void preIndex0(ShardId shardId, Engine.Index operation) throws Exception {

		// Only index operations carry a source. Other types pass through untouched.
		if (operation.operationType() != Engine.Operation.TYPE.INDEX) {
			return;
		}

		// The id is needed as SIV associated data on both encryption and decryption.
		if (operation.id() == null || operation.id().isEmpty()) {
			logger.error("No id set for in index {}", shardId.getIndexName());
			throw new RuntimeException("no id set");
		}

		final IndexService indexService = indicesService.indexService(shardId.getIndex());

		if (indexService == null) {
			throw new RuntimeException("indexService must not be null");
		}

		// Creating or unwrapping the shard key needs the cluster key.
		if (keyStore.getClusterKeK() == null) {
			throw new Exception("Cluster key must not be null here");
		}

		// we store one wrapped key per shard on disk
		final ShardPath shardPath = indexService.getShard(shardId.id()).shardPath();

		final Path storedFile = shardPath.getDataPath().resolve(FILENAME);

		// The loader runs once per shard while the entry is cached. CREATE_NEW makes the write
		// fail rather than replace an existing key file.
		final AESKey key = perShardKekWrappedKeyCache.get(shardId, () -> {

			if (Files.exists(storedFile)) {
				if(logger.isTraceEnabled()) {
					logger.trace("Read perShardKekWrappedKeyCache from {}", storedFile.toAbsolutePath().toString());
				}
				//we already stored it once
				final byte[] encryptedKey = Files.readAllBytes(storedFile);
				return keyStore.getClusterKeK().unwrapAESKey(new WrappedAESKey(encryptedKey));
			} else {
				//first time access
				if(logger.isTraceEnabled()) {
					logger.trace("Read perShardKekWrappedKeyCache from cache");
				}
				//create a new key
				final WrappedAESKeyContainer wkey = keyStore.getClusterKeK().newRandomWrapped();
				//write it to disk immediately
				Files.write(storedFile, wkey.wrappedAESKey().bytes(), StandardOpenOption.WRITE, StandardOpenOption.SYNC, StandardOpenOption.DSYNC, StandardOpenOption.CREATE_NEW);
				//return key
				return wkey.aesKey();
			}			
		});

		
		if(logger.isTraceEnabled()) {	
			logger.trace("preIndex on {}/{} Id: {} of type {} from {} with routing {} isRetry {}, seqno: {} , primary term: {}, version {}, version type: {}", shardId.getIndexName(), shardId.id(), operation.id(), operation.operationType(), operation.origin(), operation.routing(), operation.isRetry(),
					operation.seqNo(), operation.primaryTerm(), operation.version(), operation.versionType());
			
			try {
				logger.trace(operation.source().utf8ToString());
			} catch (Exception e) {
				logger.trace("Unable to print source content because of {}", e.toString());
			}
		}

		// normal indexing operation (PEER_RECOVERY happens when index is relocating/rebalancing to another node)
		if (operation.origin() == Engine.Operation.Origin.PEER_RECOVERY) {
			encryptSourceFieldForTranslogAndStoredField(operation, key, shardId);
		} else if (operation.origin() == Engine.Operation.Origin.PRIMARY) {
			encryptSourceFieldForTranslogAndStoredField(operation, key, shardId);
		} else if (operation.origin() == Engine.Operation.Origin.REPLICA) {
			encryptSourceFieldForTranslogAndStoredField(operation, key, shardId);
		} else if (operation.origin() == Engine.Operation.Origin.LOCAL_TRANSLOG_RECOVERY) {
			// Replayed translog entries hold encrypted sources. They are decrypted and re-parsed
			// so the indexed fields come from plaintext. Null means the source carried no
			// encrypted field, and the parsed docs stay as they are.
			final BytesReference decryptedSource = decryptSourceFieldForTranslog(operation, key, shardId);
			if (decryptedSource != null) {
				//set the decrypted source as the new parsed "source"
				final ParsedDocument decryptedParsedDocument = indexService.mapperService().documentMapper().parse(new SourceToParse(operation.id(), decryptedSource, operation.parsedDoc().getXContentType(), operation.routing()));
				// the engine sets seq_no, primary term and version on the documents parsed first, so the new ones get them here
				decryptedParsedDocument.updateSeqID(operation.seqNo(), operation.primaryTerm());
				decryptedParsedDocument.version().setLongValue(operation.version());
				//remove the old parsed documents and add the new one
				operation.parsedDoc().docs().clear();
				operation.parsedDoc().docs().addAll(decryptedParsedDocument.docs());
			}
		} else if (operation.origin() == Engine.Operation.Origin.LOCAL_RESET) {
			final BytesReference decryptedSource = decryptSourceFieldForTranslog(operation, key, shardId);
			if (decryptedSource != null) {
				//set the decrypted source as the new parsed "source"
				final ParsedDocument decryptedParsedDocument = indexService.mapperService().documentMapper().parse(new SourceToParse(operation.id(), decryptedSource, operation.parsedDoc().getXContentType(), operation.routing()));
				// the engine sets seq_no, primary term and version on the documents parsed first, so the new ones get them here
				decryptedParsedDocument.updateSeqID(operation.seqNo(), operation.primaryTerm());
				decryptedParsedDocument.version().setLongValue(operation.version());
				//remove the old parsed documents and add the new one
				operation.parsedDoc().docs().clear();
				operation.parsedDoc().docs().addAll(decryptedParsedDocument.docs());
			}
		} else {
			// Any other origin fails the operation, which clears its source in preIndex.
			throw new Exception("unreachable code");
		}
	}

	private void encryptSourceFieldForTranslogAndStoredField(final Engine.Index operation, final AESKey key, final ShardId shardId) throws Exception {

		// In this mode new sources stay plaintext, while replay still decrypts earlier encrypted
		// entries.
		if (onlyDecrypt) {
			return;
		}

		if(logger.isTraceEnabled()) {
			logger.trace("Encrypt id {} on shard {}", operation.id(), shardId.id());
		}

		final BytesReference source = operation.parsedDoc().source();
		// Offsets are added because the reference may start inside a larger array. Past "{\"" the
		// marker puts '_' at 2 and "tl" at 13 and 14. The cheap byte test runs before the full
		// string compare, and the length check keeps index 14 in bounds.
		final byte[] sourceBytes = source.array();

		//check if already encrypted

		if (source.length() > 20 && sourceBytes[2 + source.arrayOffset()] == '_' && sourceBytes[13 + source.arrayOffset()] == 't'
				&& sourceBytes[14 + source.arrayOffset()] == 'l' && source.utf8ToString().startsWith("{\"_encrypted_tl_content\":")) {
			logger.error("source for id {} is already encrypted", operation.id());
			// Fails under assertions. Otherwise the source is left as it is, so it is never
			// encrypted twice.
			assert false : "source for id " + operation.id() + " is already encrypted";
			return;
		}

		final WrappedAESKeyContainer wrappedKey = wrappedKeyCache.get(shardId, () -> {
			if(logger.isTraceEnabled()) {
				logger.trace("Rotate key for shard {}", shardId.id());
			}
			return key.newRandomWrapped();
		});

		// The doc id is the associated data, so the ciphertext only decrypts under the same id.
		final byte[] encryptedSource = wrappedKey.encryptWithSiv(source, operation.id().getBytes(StandardCharsets.UTF_8));

		//replace the source with the JSON wrapper, whatever the original content type
		operation.parsedDoc().setSource(new BytesArray("{\"_encrypted_tl_content\":\"" + Base64.getEncoder().encodeToString(encryptedSource) + "\"}"),
				XContentType.JSON);
		
	}

	private BytesReference decryptSourceFieldForTranslog(final Engine.Index operation, final AESKey key, final ShardId shardId) throws Exception {

		if(logger.isTraceEnabled()) {
			logger.trace("Decrypt id {} on shard {}", operation.id(), shardId.id());
		}

		try {
			// The source is parsed with its own content type.
			final Map<String, Object> jsonMap = XContentHelper.convertToMap(operation.parsedDoc().getXContentType().xContent(), operation.parsedDoc().source().streamInput(), false);

			Object encryptedTlField = jsonMap.get("_encrypted_tl_content");

			// Without the marker field the source is not encrypted and is passed through.
			if (encryptedTlField == null) {
				logger.trace("skip decryption of Id: {}", operation.id());
				return null;
			}

			final byte[] decodedTlField = Base64.getDecoder().decode(encryptedTlField.toString());
			logger.trace("decrypt Id: {}", operation.id());
			// the doc id is passed to SIV decryption, as it was on encryption
			final BytesReference decryptedSource = AESKey.decryptWithSiv(decodedTlField, key, operation.id().getBytes(StandardCharsets.UTF_8));
			//set the source with the content type of the decrypted bytes, which may differ from the wrapper's
			operation.parsedDoc().setSource(decryptedSource, XContentHelper.xContentType(decryptedSource));
			//return the decrypted body
			return decryptedSource;
		} catch (Exception e) {
			// Base64, parse and authentication failures all end here and fail the operation.
			throw new RuntimeException("decryption failed", e);
		}
	}

	/**
	 * After this the next operation rereads the shard key from its file and creates a new data
	 * key.
	 */
	void invalidateCache() {
		perShardKekWrappedKeyCache.invalidateAll();
		wrappedKeyCache.invalidateAll();
	}
}
