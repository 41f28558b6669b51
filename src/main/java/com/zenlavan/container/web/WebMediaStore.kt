/*
 * Gives the recorders shorter names for getMediaDir and buildMediaUrl, passing arguments through
 * unchanged.
 */
package com.zenlavan.container.web

import android.content.Context
import java.io.File

/** The media directory and the page URL of a file in it, for the recorders. */
object WebMediaStore {
    fun mediaDir(c: Context) = getMediaDir(c)

    fun toTempFilePath(host: String, f: File) = buildMediaUrl(host, f)
}
