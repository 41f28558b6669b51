/*
 * An IllegalStateException subtype that carries only a message and no cause.
 */
package com.zenlavan.container.runtime;

public final class ContainerStateException extends IllegalStateException {
    public ContainerStateException(String message) {
        super(message);
    }
}
