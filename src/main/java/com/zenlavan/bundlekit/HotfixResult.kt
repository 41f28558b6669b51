package com.zenlavan.bundlekit

import java.io.File

/**
 * appDir is required even when applied is false. identity may be null.
 */
data class HotfixResult(val applied: Boolean, val message: String, val identity: BundleIdentity?, val appDir: File)
