/*
 * Unchecked exception for bundle check failures such as digest, signature, identity or file-hash
 * mismatches.
 */
package com.zenlavan.bundlekit;

public final class BundleException extends IllegalStateException {

    public BundleException(String message) {
        super(message);
    }
}
