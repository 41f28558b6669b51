/*
 * Unchecked exception with a fixed message, so callers need not declare it.
 */
package com.zenlavan.container.security;

/** Thrown when a bridge call comes before the user has agreed to the privacy terms. */
public final class PrivacyNotAgreedException extends RuntimeException {
    public PrivacyNotAgreedException() {
        super("privacy not agreed");
    }
}
