package com.zenlavan.container

import java.io.File

/**
 * storageLimit defaults to 5 * 1024 * 1024 = 5,242,880 bytes.
 */
data class ContainerConfig(
    // 默认关闭调试。
    val debug: Boolean = false,
    val assetRoot: String = "ai-app",
    val virtualHost: String = "appassets.container.example",
    val storageLimit: Long = 5 * 1024 * 1024,
    val localBundleDir: File? = null,
    val localFileHashes: Map<String, String> = emptyMap(),
    val abilitySecurityUrl: String? = null,
)

val ContainerConfig.assetHost: String get() = virtualHost
