/*
 * Holds the result of one permission check, and toMap turns it into a map of strings and booleans.
 */
package com.zenlavan.container.security

data class PermissionStatus(
    val scope: String,
    val protection: PermissionLevel,
    val state: PermissionState,
    val granted: Boolean,
    val canAskAgain: Boolean,

    val androidPermissions: List<String>,
) {
    /**
     * Protection becomes its lowercase enum name, so DANGEROUS gives dangerous. The permanent
     * entry is derived from state, not stored.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "scope" to scope,
        "protection" to protection.name.lowercase(),
        "state" to when (state) {
            PermissionState.GRANTED -> "granted"
            PermissionState.DENIED -> "denied"
            PermissionState.PERMANENTLY_DENIED -> "permanentlyDenied"
            PermissionState.NOT_REQUIRED -> "notRequired"
            PermissionState.UNKNOWN -> "unknown"
        },
        "granted" to granted,
        "permanent" to (state == PermissionState.PERMANENTLY_DENIED),
        "canAskAgain" to canAskAgain,
    )
}
