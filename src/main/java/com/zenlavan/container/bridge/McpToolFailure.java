package com.zenlavan.container.bridge;

/**
 * Value holding an MCP tool error code and message. Equality and hashing use both fields, and
 * message must be non-null or hashCode and equals throw NullPointerException.
 */
public final class McpToolFailure {
    public final int code;
    public final String message;

    public McpToolFailure(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public final int hashCode() {
        // E.g. code 2 with message "x" gives 120 + 2 * 31 = 182.
        return this.message.hashCode() + Integer.hashCode(this.code) * 31;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof McpToolFailure)) {
            return false;
        }
        McpToolFailure mcpToolFailure = (McpToolFailure) other;
        return this.code == mcpToolFailure.code && this.message.equals(mcpToolFailure.message);
    }

    @Override
    public final String toString() {
        return "McpToolFailure(code=" + this.code + ", message=" + this.message + ")";
    }

}
