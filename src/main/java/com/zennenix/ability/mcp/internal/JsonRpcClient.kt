/*
 * Sends one JSON-RPC 2.0 request by HTTP POST to a local server on the configured port and returns
 * its result element. execute builds the envelope with a fresh id from the shared counter and
 * posts it with a bearer token. It rejects any response whose X-Mcp-Nonce header differs from the
 * configured nonce, then turns empty bodies, error objects and a missing result into McpException.
 */
package com.zennenix.ability.mcp.internal

import com.google.gson.JsonParser
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.zennenix.ability.mcp.model.McpException
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL

internal class JsonRpcClient(
    private val serverConfig: McpServerConfig,
    private val idSource: RequestIdCounter,
    private val method: String,
    private val params: JsonObject,
    private val token: String
) {
    suspend fun execute(): JsonElement {
        val payload = JsonObject().apply {
            addProperty("jsonrpc", "2.0")
            // incrementAndGet gives every request that shares this counter a distinct id.
            add("id", JsonPrimitive(idSource.ids.incrementAndGet()))
            addProperty("method", method)
            add("params", params)
        }.toString()

        val connection = URL("http://127.0.0.1:${serverConfig.port}/mcp").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = 5000
        connection.readTimeout = 60000
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Authorization", "Bearer $token")

        return try {
            connection.outputStream.use { stream ->
                stream.write(payload.toByteArray(Charsets.UTF_8))
            }

            // Reading responseCode sends the request and waits for the reply, within the 5-second
            // connect and 60-second read limits.
            val statusCode = connection.responseCode
            val nonceHeader = connection.getHeaderField("X-Mcp-Nonce")
            
            // The server must echo the expected nonce before its response is trusted
            if (nonceHeader != serverConfig.nonce) {
                throw McpException(-1, "服务端身份校验失败：X-Mcp-Nonce 不匹配，拒绝继续通信。")
            }

            // errorStream can be null, and then the body is empty and the blank-body exception
            // reports the status code.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()

            if (body.isBlank()) {
                throw McpException(statusCode, "HTTP $statusCode，响应体为空")
            }

            val root = JsonParser.parseString(body).asJsonObject
            JsonFields.opt(root, "error")?.let { error ->
                val errorObj = error.asJsonObject
                // A missing code falls back to the HTTP status; for example, a 500 reply whose
                // error has no code gives McpException(500, message).
                val code = JsonFields.opt(errorObj, "code")?.asNumber?.toInt() ?: statusCode
                val message = JsonFields.opt(errorObj, "message")?.asString ?: "HTTP $statusCode"
                throw McpException(code, message)
            }

            JsonFields.opt(root, "result") ?: throw McpException(statusCode, "响应缺少 result 字段")
        } finally {
            connection.disconnect()
        }
    }
}
