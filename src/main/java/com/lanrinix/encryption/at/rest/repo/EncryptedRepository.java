/*
 * Puts encryption in front of a delegate BlobStoreRepository at the same base path.
 * createBlobStore first reads or makes the repository key through the delegate's raw base
 * container. It then returns a store whose containers, and their children, wrap the delegate's
 * containers. Each write makes a fresh data key wrapped by the repository key, and each read
 * unwraps that key from the blob. The delegate starts before this repository and stops and closes
 * after it.
 */
package com.lanrinix.encryption.at.rest.repo;

import com.lanrinix.encryption.at.rest.key_management.AESKey;
import com.lanrinix.encryption.at.rest.key_management.ClusterKeK;
import com.lanrinix.encryption.at.rest.key_management.WrappedAESKey;
import com.lanrinix.encryption.at.rest.key_management.WrappedAESKeyContainer;
import com.lanrinix.encryption.at.rest.plugin.KeyStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import org.elasticsearch.cluster.metadata.RepositoryMetadata;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.blobstore.BlobContainer;
import org.elasticsearch.common.blobstore.BlobPath;
import org.elasticsearch.common.blobstore.BlobStore;
import org.elasticsearch.common.blobstore.OperationPurpose;
import org.elasticsearch.common.blobstore.support.FilterBlobContainer;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.util.BigArrays;
import org.elasticsearch.core.CheckedConsumer;
import org.elasticsearch.indices.recovery.RecoverySettings;
import org.elasticsearch.repositories.blobstore.BlobStoreRepository;
import org.elasticsearch.xcontent.NamedXContentRegistry;

/**
 * A repository over the blob store of a delegate repository, which it starts, stops and closes with
 * itself. Every blob goes out encrypted under a data key of its own, wrapped by the repository key;
 * the repository key is wrapped by the cluster key and kept as a blob in the base container.
 */
public class EncryptedRepository extends BlobStoreRepository {

    /**
     * This blob is written through the delegate's raw container, so it is wrapped by the cluster
     * key rather than the repository key.
     */
    static final String REPOSITORY_KEY_BLOB = "encrypted_repository_key";
    /**
     * Stream header (4 magic, 40 wrapped key and 12 nonce bytes) and the 16-byte GCM tag.
     */
    private static final long ENCRYPTION_OVERHEAD = Integer.BYTES + WrappedAESKey.LENGTH + 12 + 16;

    private final BlobStoreRepository delegate;
    private final KeyStore keyStore;
    /**
     * This value is given by the factory; chunkSize() returns it so the base class splits large
     * files by it.
     */
    private final ByteSizeValue chunkSize;

    public EncryptedRepository(BigArrays bigArrays, BlobStoreRepository delegate, RepositoryMetadata metadata,
            NamedXContentRegistry namedXContentRegistry, ClusterService clusterService, RecoverySettings recoverySettings,
            KeyStore keyStore, ByteSizeValue chunkSize) {
        // The base path is the delegate's, so encrypted blobs sit where the delegate would put its
        // own.
        super(metadata, namedXContentRegistry, clusterService, bigArrays, recoverySettings, delegate.basePath());
        this.delegate = delegate;
        this.keyStore = keyStore;
        this.chunkSize = chunkSize;
    }

    @Override
    protected void doStart() {
        // The delegate starts first so its blob store is ready before this repository starts; stop
        // and close run in the reverse order.
        delegate.start();
        super.doStart();
    }

    @Override
    protected void doStop() {
        super.doStop();
        delegate.stop();
    }

    @Override
    protected void doClose() {
        super.doClose();
        delegate.close();
    }

    @Override
    protected ByteSizeValue chunkSize() {
        return chunkSize;
    }

    @Override
    protected BlobStore createBlobStore() throws Exception {
        final BlobStore delegateStore = delegate.blobStore();
        // The key is fetched once per blob store, so every container shares it. If no cluster key
        // is set this throws, and creating the blob store fails.
        final AESKey repositoryKey = repositoryKey(delegateStore.blobContainer(basePath()));
        return new BlobStore() {
            @Override
            public BlobContainer blobContainer(BlobPath path) {
                return new EncryptedBlobContainer(delegateStore.blobContainer(path), repositoryKey);
            }

            @Override
            public void close() {
                // the delegate repository closes its own blob store
            }
        };
    }

    /**
     * Unwraps the repository key kept in the base container, or makes and keeps it there on first use.
     */
    private AESKey repositoryKey(BlobContainer baseContainer) throws IOException, GeneralSecurityException {
        final ClusterKeK clusterKeK = keyStore.getClusterKeK();
        if (clusterKeK == null) {
            throw new IllegalStateException("No cluster key is set, so the encrypted repository [" + getMetadata().name()
                + "] can not be used");
        }
        // The exists check is followed by a write with failIfAlreadyExists set to true. If two
        // nodes make the key at once, the later write fails rather than overwriting a key the
        // first may already use.
        if (baseContainer.blobExists(OperationPurpose.SNAPSHOT_METADATA, REPOSITORY_KEY_BLOB)) {
            try (InputStream in = baseContainer.readBlob(OperationPurpose.SNAPSHOT_METADATA, REPOSITORY_KEY_BLOB)) {
                return clusterKeK.unwrapAESKey(new WrappedAESKey(in.readAllBytes()));
            }
        }
        final WrappedAESKeyContainer repositoryKey = clusterKeK.newRandomWrapped();
        baseContainer.writeBlobAtomic(OperationPurpose.SNAPSHOT_METADATA, REPOSITORY_KEY_BLOB,
            new BytesArray(repositoryKey.wrappedAESKey().bytes()), true);
        return repositoryKey.aesKey();
    }

    static final class EncryptedBlobContainer extends FilterBlobContainer {

        private final AESKey repositoryKey;

        EncryptedBlobContainer(BlobContainer delegate, AESKey repositoryKey) {
            super(delegate);
            this.repositoryKey = repositoryKey;
        }

        @Override
        protected BlobContainer wrapChild(BlobContainer child) {
            // Child containers carry the same repository key, so blobs stay encrypted at every
            // depth.
            return new EncryptedBlobContainer(child, repositoryKey);
        }

        @Override
        public InputStream readBlob(OperationPurpose purpose, String blobName) throws IOException {
            try {
                // The supplier reopens the same blob from the delegate. A GeneralSecurityException
                // is rethrown as an IOException naming the blob.
                return AESKey.decryptingIn(super.readBlob(purpose, blobName), repositoryKey, () -> super.readBlob(purpose, blobName));
            } catch (GeneralSecurityException e) {
                throw new IOException("The data key of blob " + blobName + " can not be unwrapped", e);
            }
        }

        @Override
        public void writeBlob(OperationPurpose purpose, String blobName, InputStream inputStream, long blobSize,
                boolean failIfAlreadyExists) throws IOException {
            // The stream encrypts as the delegate reads it. The declared size adds
            // ENCRYPTION_OVERHEAD, because the stream yields the header and tag on top of the
            // plain bytes.
            super.writeBlob(purpose, blobName, newDataKey().encryptingIn(inputStream), blobSize + ENCRYPTION_OVERHEAD,
                failIfAlreadyExists);
        }

        @Override
        public void writeMetadataBlob(OperationPurpose purpose, String blobName, boolean failIfAlreadyExists, boolean atomic,
                CheckedConsumer<OutputStream, IOException> writer) throws IOException {
            // The data key is made before the delegate write starts, so a wrapping failure raises
            // before anything is written.
            final WrappedAESKeyContainer dataKey = newDataKey();
            super.writeMetadataBlob(purpose, blobName, failIfAlreadyExists, atomic, out -> {
                // Closing the encrypting stream inside the writer flushes what it buffered into
                // the blob before the delegate finishes.
                try (OutputStream encryptingOut = dataKey.encryptingOut(out)) {
                    writer.accept(encryptingOut);
                }
            });
        }

        @Override
        public void writeBlobAtomic(OperationPurpose purpose, String blobName, BytesReference bytes, boolean failIfAlreadyExists)
                throws IOException {
            // The blob is encrypted fully in memory, since the atomic write takes the whole
            // content as one BytesReference.
            final byte[] encrypted = newDataKey().encryptingIn(bytes.streamInput()).readAllBytes();
            super.writeBlobAtomic(purpose, blobName, new BytesArray(encrypted), failIfAlreadyExists);
        }

        private WrappedAESKeyContainer newDataKey() throws IOException {
            try {
                // Each call wraps a new random key, so no two blobs share a data key.
                return repositoryKey.newRandomWrapped();
            } catch (GeneralSecurityException e) {
                throw new IOException("No data key can be wrapped with the repository key", e);
            }
        }
    }
}
