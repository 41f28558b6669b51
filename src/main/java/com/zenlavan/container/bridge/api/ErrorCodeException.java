/*
 * Checked exception that carries an int code in addition to its message.
 */
package com.zenlavan.container.bridge.api;

public final class ErrorCodeException extends Exception {

    public final int code;

    public ErrorCodeException(int code, String message) {
        super(message);
        this.code = code;
    }
}
