/*
 * Unchecked exception whose message is always "cancel" and which carries no cause.
 */
package com.zenlavan.container.bridge;

public final class PermissionDeniedException extends RuntimeException {
    public PermissionDeniedException() {
        super("cancel");
    }
}
