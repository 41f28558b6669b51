package com.zenlavan.container.runtime

import java.io.File

/**
 * 准备好的 bundle：清单、资源根、来源、本地目录(可空)与文件哈希。
 */
data class PreparedBundle(
    val manifest: AiAppManifest,
    val assetRoot: String,
    val source: String,
    val dir: File?,
    val fileHashes: Map<String, String>,
)
