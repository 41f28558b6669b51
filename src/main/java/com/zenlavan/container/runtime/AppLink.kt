package com.zenlavan.container.runtime

/**
 * 应用链接：url 与可空的来源 from。
 */
data class AppLink(
    val url: String,
    val from: String?,
)
