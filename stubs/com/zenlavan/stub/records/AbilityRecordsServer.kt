// Stand-in for the ability-security records service (not part of the app): it answers the paged GET that
// AbilitySecurityManager.refresh sends to ContainerConfig.abilitySecurityUrl. A JDK HTTP server on 127.0.0.1 that
// reads, on every request, a JSON file {"<applicationId>": {"<apiKey>": [records]}}.
package com.zenlavan.stub.records

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * GET `<any path>?applicationId=&apiKey=&current=1&size=100` answers
 * `{"code":200,"msg":"ok","data":{"records":[page],"current","size","total"}}`; an unknown applicationId/apiKey
 * pair answers code 404, a missing or malformed parameter (or another method) code 400, always with HTTP 200.
 */
class AbilityRecordsServer(private val records: File, private val port: Int = 0) {
    private var server: HttpServer? = null

    /** Starts on 127.0.0.1 and returns the port. */
    fun start(): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { exchange -> exchange.use { respond(it, answer(it)) } }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange): JsonObject {
        if (exchange.requestMethod != "GET") return result(400, "bad request")
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val applicationId = query["applicationId"]
        val apiKey = query["apiKey"]
        val current = (query["current"] ?: "1").toIntOrNull()
        val size = (query["size"] ?: "100").toIntOrNull()
        if (applicationId.isNullOrEmpty() || apiKey.isNullOrEmpty() || current == null || current < 1 || size == null || size < 1) {
            return result(400, "bad request")
        }
        val all = JsonParser.parseString(records.readText()).asJsonObject
            .getAsJsonObject(applicationId)?.getAsJsonArray(apiKey) ?: return result(404, "not found")
        val page = JsonArray()
        val from = (current - 1).toLong() * size
        for (i in from until minOf(from + size, all.size().toLong())) page.add(all[i.toInt()])
        val data = JsonObject()
        data.add("records", page)
        data.addProperty("current", current)
        data.addProperty("size", size)
        data.addProperty("total", all.size())
        return result(200, "ok").also { it.add("data", data) }
    }

    private fun result(code: Int, msg: String) = JsonObject().also {
        it.addProperty("code", code)
        it.addProperty("msg", msg)
    }

    private fun respond(exchange: HttpExchange, body: JsonObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
