/*
 * Result of BundleUnpacker.unpack, pairing the identity read from the verified extracted manifest
 * with the directory the app was copied to.
 */
package com.zenlavan.bundlekit;

import java.io.File;

public final class UnpackedBundle {

    public final BundleIdentity identity;

    public final File appDir;

    public UnpackedBundle(BundleIdentity identity, File appDir) {
        super();
        this.identity = identity;
        this.appDir = appDir;
    }

    /**
     * Equality requires both the identity and appDir to be equal.
     */
    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof UnpackedBundle) {
                UnpackedBundle other = (UnpackedBundle) o;
                if (this.identity.equals(other.identity)
                        && this.appDir.equals(other.appDir)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        // Folds the two fields as identity hash times 31 plus the appDir hash, consistent with
        // equals.
        return this.identity.hashCode() * 31 + this.appDir.hashCode();
    }

    @Override
    public final String toString() {
        return "UnpackedBundle(identity=" + this.identity + ", appDir=" + this.appDir + ")";
    }
}
