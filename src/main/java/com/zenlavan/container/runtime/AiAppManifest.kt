package com.zenlavan.container.runtime

/**
 * 单个应用 bundle 的清单。
 */
data class AiAppManifest(
    val applicationId: String,
    val name: String,
    val version: String,
    val versionCode: Int,
    val packageName: String?,
    val minShellVersion: Int,
    val privacyVersion: Int,
    /** 入口在 bundle 内的相对路径，拼在 /aiapp/ 之后。 */
    val entry: String,
    val description: String,
    val permissions: Set<String>,
    val csp: String?,
    val orientation: String,
    val fullscreen: Boolean,
    val debugLog: Boolean,
    val fileHashes: Map<String, String>,
    val apiKey: String,
    val debugUrl: String?,
) {
    /**
     * versionName, abilityKey and appId have no state of their own. Each getter returns version,
     * apiKey or applicationId on every read.
     */
    val versionName: String get() = version
    val abilityKey: String get() = apiKey
    val appId: String get() = applicationId

    /** 入口地址：https://<host>/aiapp/<entry>，entry 去掉首尾空白与斜杠。 */
    fun entryUrl(host: String): String =
        "https://$host/aiapp/${entry.trim().trim('/')}"
}
