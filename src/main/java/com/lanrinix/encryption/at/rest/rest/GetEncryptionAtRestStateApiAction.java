/*
 * Serves a GET endpoint that reports the cluster's encryption-at-rest state as a JSON object. Each
 * request reads the current cluster state and counts the indices whose index encryption setting is
 * enabled. It combines that count with the key store's flags for whether the public cluster key
 * and the cluster key are set. Any exception while building the body becomes a 500 response
 * carrying the exception text.
 */
package com.lanrinix.encryption.at.rest.rest;

import com.lanrinix.encryption.at.rest.plugin.EncryptionAtRestPluginSettings;
import com.lanrinix.encryption.at.rest.plugin.KeyStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.cluster.metadata.IndexMetadata;
import org.elasticsearch.cluster.metadata.Metadata;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestHandler;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.XContentBuilder;

public class GetEncryptionAtRestStateApiAction extends BaseRestHandler {

    private final ClusterService clusterService;
    private final KeyStore keyStore;

    /**
     * The key store is required; the cluster service is not checked.
     */
    public GetEncryptionAtRestStateApiAction(ClusterService clusterService, KeyStore keyStore) {
        this.clusterService = clusterService;
        this.keyStore = Objects.requireNonNull(keyStore, "KeyStore must not be null");
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(new RestHandler.Route(RestRequest.Method.GET, "/_encryption_at_rest/api/_state"));
    }

    @Override
    public String getName() {
        return "Get Search Guard Encryption at Rest State Action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {

        // The work runs only when the returned consumer is invoked with the channel, so cluster
        // state and key flags are read per request, not when the request is prepared.
        return (RestChannel channel) -> {

            XContentBuilder builder = channel.newBuilder();
            RestResponse response = null;

            try {
            	Metadata clusterMetadata = clusterService.state().metadata();
                List<IndexMetadata> encryptedIndices = new ArrayList<>();
                // Every concrete index in the cluster metadata is checked. For example, three
                // indices of which two have encryption enabled give number_of_encrypted_indices 2.
                Arrays.stream(clusterMetadata.getConcreteAllIndices())
                		.forEach(index -> {
                			    IndexMetadata indexMetadata = clusterMetadata.index(index);
                			    if(EncryptionAtRestPluginSettings.INDEX_ENCRYPTION_ENABLED.getFrom(indexMetadata.getSettings())) {
                			    	encryptedIndices.add(indexMetadata);
                			    }
                			}
                		);
            	
                builder.startObject();
                builder.field("is_public_key_set", keyStore.isPublicClusterKeySet());
                builder.field("is_cluster_key_set", keyStore.isClusterKeySet());
                builder.field("number_of_encrypted_indices", encryptedIndices.size());
                builder.endObject();

                response = new RestResponse(RestStatus.OK, builder);
            } catch (Exception e) {
                // A fresh builder is used so that a partly written object from the try block isn't
                // reused for the error body.
                builder = channel.newBuilder();

                builder.startObject();
                builder.field("error", e.toString());
                builder.endObject();

                response = new RestResponse(RestStatus.INTERNAL_SERVER_ERROR, builder);
            } finally {
                // Whichever builder is current at this point, the success one or the error one, is
                // closed before the response is sent.
                if (builder != null) {
                    builder.close();
                }
            }
            // Sent outside the try, so the success and error paths share a single send.
            channel.sendResponse(response);
        };
    }

}
