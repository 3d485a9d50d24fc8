/*
 * Declares two plain enum constants, EAGER and LAZY, carrying no data.
 */
package com.lanrinix.encryption.at.rest.lucene.encryption;

public enum DecryptionStrategy {
    EAGER,
    LAZY
}
