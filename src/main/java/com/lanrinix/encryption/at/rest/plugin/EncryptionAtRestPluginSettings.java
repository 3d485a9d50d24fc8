package com.lanrinix.encryption.at.rest.plugin;

import java.util.List;

import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Setting.Property;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.Booleans;

/**
 * The settings of the plugin, all registered with Elasticsearch.
 */
public final class EncryptionAtRestPluginSettings {

    /**
     * Given when an index is created: its Lucene files and translog sources are then encrypted.
     */
    public static final BooleanSetting INDEX_ENCRYPTION_ENABLED = new BooleanSetting("index.encryption_enabled", false,
        Property.IndexScope, Property.Final);

    /**
     * Base64 of the RSA public key (X.509 DER) that encrypts the cluster key.
     */
    public static final Setting<String> PUBLIC_CLUSTER_KEY = Setting.simpleString("encryption_at_rest.public_cluster_key",
        Property.NodeScope);

    /**
     * Base64 of the RSA private key (PKCS#8 DER) that signs and decrypts the cluster key. Filtered, so
     * no settings API shows it.
     */
    public static final Setting<String> PRIVATE_CLUSTER_KEY = Setting.simpleString("encryption_at_rest.private_cluster_key",
        Property.NodeScope, Property.Filtered);

    static final List<Setting<?>> ALL = List.of(INDEX_ENCRYPTION_ENABLED, PUBLIC_CLUSTER_KEY, PRIVATE_CLUSTER_KEY);

    private EncryptionAtRestPluginSettings() {
    }

    /**
     * A boolean setting that the plugin's own code reads with getFrom.
     */
    public static final class BooleanSetting extends Setting<Boolean> {

        BooleanSetting(String key, boolean defaultValue, Property... properties) {
            super(key, Boolean.toString(defaultValue), Booleans::parseBoolean, properties);
        }

        public boolean getFrom(Settings settings) {
            return get(settings);
        }
    }
}
