package com.zenlavan.container.security

/**
 * 能力安全记录：dataLevel/appName/redLine。
 * dataLevel 保留原串，数字等级由 [AbilitySecurityManager.parseDigitLevel] 提取。
 */
data class AbilitySecurity(
    val abilityName: String,
    val dataLevel: String?,
    val appName: String?,
    val redLine: Int?,
)
