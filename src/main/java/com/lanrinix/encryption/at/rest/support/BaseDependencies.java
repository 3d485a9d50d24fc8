package com.lanrinix.encryption.at.rest.support;

/**
 * What the plugin hands to the parts it builds beside the key store. The repository factory takes
 * it; nothing in it is read yet.
 */
public final class BaseDependencies {
}
