/*
 * Immutable value pair of a media path and URL, whose equality, hashing and text form are all
 * built from both fields.
 */
package com.zenlavan.container.bridge.api;

/** A resolved media item: its path and its URL. */
public final class ResolvedMedia {
    public final String path;
    public final String url;

    public ResolvedMedia(String path, String url) {
        this.path = path;
        this.url = url;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ResolvedMedia)) return false;
        ResolvedMedia that = (ResolvedMedia) obj;
        return this.path.equals(that.path) && this.url.equals(that.url);
    }

    @Override
    public final int hashCode() {
        // Example: a path hash of 2 and a url hash of 5 give 5 + 2 * 31 = 67. Equal objects always
        // share both hashes.
        return this.url.hashCode() + (this.path.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "ResolvedMedia(path=" + this.path + ", url=" + this.url + ")";
    }
}
