/*
 * Marker subclass of CapsuleException that adds no members of its own.
 */
package com.zenlavan.container.bridge;

public final class UserCancelledException extends CapsuleException {
}
