package com.lanrinix.encryption.at.rest.lucene.encryption;

/**
 * Where the authentication tag of each chunk is written: all together at the start of the footer,
 * or right after the chunk's ciphertext.
 */
public enum TagStrategy {
    APPEND_TO_END,
    APPEND_TO_CHUNK
}
