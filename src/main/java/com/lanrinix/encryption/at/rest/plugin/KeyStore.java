package com.lanrinix.encryption.at.rest.plugin;

import com.lanrinix.encryption.at.rest.key_management.AESKey;
import com.lanrinix.encryption.at.rest.key_management.ClusterKeK;
import com.lanrinix.encryption.at.rest.key_management.RSAEncryptedAndSignedAESKey;
import com.lanrinix.encryption.at.rest.support.ArrayUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.settings.Settings;

/**
 * Holds the node's cluster key, the ClusterKeK that wraps every other key. Its AES key is kept in
 * the node's data path, encrypted with the configured RSA public key and signed with the private
 * key, so the same key comes back after a restart.
 */
public class KeyStore {

    private static final Logger logger = LogManager.getLogger(KeyStore.class);
    private static final String FILENAME = "_encrypted_cluster_key";
    private static final String CIPHER = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    private static final String SIGNATURE = "SHA256withRSA";

    private final PublicKey publicKey;
    private final PrivateKey privateKey;
    private volatile ClusterKeK clusterKeK;

    public KeyStore(Settings settings) {
        final String publicKey = EncryptionAtRestPluginSettings.PUBLIC_CLUSTER_KEY.get(settings);
        final String privateKey = EncryptionAtRestPluginSettings.PRIVATE_CLUSTER_KEY.get(settings);
        try {
            final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            this.publicKey = publicKey.isEmpty() ? null
                : keyFactory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
            this.privateKey = privateKey.isEmpty() ? null
                : keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("The cluster key settings do not hold base64 DER RSA keys", e);
        }
    }

    /**
     * With both keys set, reads the cluster key from dataPath, or makes and stores it on the first
     * start. A stored key whose signature does not verify, or that does not decrypt, is logged and
     * left as it is; the node then has no cluster key.
     */
    public void init(Path dataPath) {
        if (publicKey == null || privateKey == null) {
            return;
        }
        final Path storedFile = dataPath.resolve(FILENAME);
        try {
            if (Files.exists(storedFile)) {
                final RSAEncryptedAndSignedAESKey stored = new RSAEncryptedAndSignedAESKey(Files.readAllBytes(storedFile));
                final Signature verifier = Signature.getInstance(SIGNATURE);
                verifier.initVerify(publicKey);
                verifier.update(stored.encryptedKeyBytes());
                if (!verifier.verify(stored.signatureBytes())) {
                    logger.error("The signature of the cluster key in {} does not verify with the configured public key, so no cluster key is set",
                        storedFile);
                    return;
                }
                final Cipher cipher = Cipher.getInstance(CIPHER);
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
                clusterKeK = new ClusterKeK(new AESKey(cipher.doFinal(stored.encryptedKeyBytes())), stored);
            } else {
                final AESKey aesKey = AESKey.random();
                final Cipher cipher = Cipher.getInstance(CIPHER);
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                final byte[] encryptedKey = cipher.doFinal(aesKey.bytes());
                final Signature signer = Signature.getInstance(SIGNATURE);
                signer.initSign(privateKey);
                signer.update(encryptedKey);
                final RSAEncryptedAndSignedAESKey key = new RSAEncryptedAndSignedAESKey(ArrayUtil.concatArrays(encryptedKey, signer.sign()));
                Files.write(storedFile, key.bytes(), StandardOpenOption.WRITE, StandardOpenOption.SYNC, StandardOpenOption.DSYNC,
                    StandardOpenOption.CREATE_NEW);
                clusterKeK = new ClusterKeK(aesKey, key);
            }
        } catch (Exception e) {
            logger.error("The cluster key in {} can not be read or made with the configured key pair, so no cluster key is set",
                storedFile, e);
        }
    }

    public boolean isPublicClusterKeySet() {
        return publicKey != null;
    }

    public boolean isClusterKeySet() {
        return clusterKeK != null;
    }

    /**
     * Null when no cluster key is set.
     */
    public ClusterKeK getClusterKeK() {
        return clusterKeK;
    }
}
