package com.zenlavan.bundlekit

/**
 * Value type. Equality compares all seven fields, including versionCode and signature.
 */
data class BundleIdentity(
    val applicationId: String,
    val name: String,
    val versionName: String,
    val versionCode: Int,
    val packageName: String,
    val signature: String,
    val entry: String,
)
