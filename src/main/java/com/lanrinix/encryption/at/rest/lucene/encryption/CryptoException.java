/*
 * Unchecked exception with only the implicit no-argument constructor.
 */
package com.lanrinix.encryption.at.rest.lucene.encryption;

public class CryptoException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
