/*
 * Defines a permission scope: its protection, per-scene Android permissions, dialog text, grant
 * matching mode and per-scene dialog overrides.
 */
package com.zenlavan.container.security

data class PermissionScope(
    val id: String,
    val protection: PermissionLevel,
    val androidPermissions: (String?) -> Array<String>,
    val title: String,
    val message: String,
    val grantMode: PermissionMatchMode = PermissionMatchMode.ALL,
    val scenes: Map<String, Pair<String, String>> = emptyMap(),
)
