/*
 * A Function1 whose behaviour is picked by kind. Kind 0 takes a URL and returns the response body
 * as a String from a blocking GET, with receiver as the manager. Any other kind passes its
 * argument as a Throwable to a receiver callback.
 */
package com.zenlavan.container.security

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL


internal class SeedFetchFunction(
    private val kind: Int,
    private val receiver: Any?,
) : Function1<Any?, Any?> {
    /**
     * If the argument or receiver does not match the kind, the casts throw ClassCastException.
     */
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> fetch(p1 as String, receiver as AbilitySecurityManager)
        else -> {
            (receiver as (Throwable) -> Unit)(p1 as Throwable)
            Unit
        }
    }

    private fun fetch(url: String, manager: AbilitySecurityManager): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
            doInput = true
            // Redirects are not followed, so a 3xx status falls outside 200..299 and throws.
            instanceFollowRedirects = false
        }
        return try {
            val code = conn.responseCode
            // If the chosen stream is null, the body becomes an empty string.
            val body = (if (code >= 400) conn.errorStream else conn.inputStream)
                ?.use { s -> BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { it.readText() } }
                ?: ""
            if (code !in 200..299) throw IllegalArgumentException("abilitySecurity http=$code")
            body
        } finally {
            // Runs whether the request succeeds or throws.
            conn.disconnect()
        }
    }
}
