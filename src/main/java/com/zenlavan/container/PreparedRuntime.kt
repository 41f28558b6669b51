package com.zenlavan.container

import com.zenlavan.container.runtime.PreparedBundle

/** 运行时准备结果：assets 根路径、Bundle 与 SDK 来源。 */
data class PreparedRuntime(
    val assetRoot: String,
    val bundle: PreparedBundle,
    val script: String?,
)
