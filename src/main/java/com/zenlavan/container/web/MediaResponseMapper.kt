/*
 * Forwards each call to the package-level function of the same name; the full package path stops
 * the call from resolving to this object's own member and recursing.
 */
package com.zenlavan.container.web

import android.content.Context
import java.io.File

/** The media URL helpers of this package, under the name the bridge APIs use. */
object MediaResponseMapper {
    fun parseMediaFileName(url: String, appHost: String): String? = com.zenlavan.container.web.parseMediaFileName(url, appHost)

    fun getMediaDir(context: Context): File = com.zenlavan.container.web.getMediaDir(context)

    fun buildMediaUrl(appHost: String, file: File): String = com.zenlavan.container.web.buildMediaUrl(appHost, file)
}
