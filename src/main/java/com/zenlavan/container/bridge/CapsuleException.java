package com.zenlavan.container.bridge;

public class CapsuleException extends RuntimeException {
    public CapsuleException() {
        // The picker was backed out of; the call fails with cancel.
        super("cancel");
    }
}
