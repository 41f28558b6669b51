// Stand-in for the on-device ability host (not part of the app): a JDK HTTP server on 127.0.0.1 that serves
// POST /mcp in the JSON-RPC form McpClient speaks, with four tools that compute their results from their arguments.
// Every response carries the host's nonce in X-Mcp-Nonce. JVM only (com.sun.net.httpserver).
package com.zennenix.ability.host

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Collections
import kotlin.math.max
import kotlin.math.roundToLong

/**
 * Methods: `tools/list`, `tools/search {query, top_k}`, `tools/describe {name}`, `tools/call {name, arguments, _meta?}`.
 * HTTP 405 for another verb, 404 for another path, 400 (-32700) for a body that is not JSON, 401 (401) for a
 * missing Bearer token; otherwise 200 with `result` or `error`.
 */
class AbilityHostServer {
    private class Tool(
        val name: String,
        val displayName: String,
        val description: String,
        val packageName: String,
        val permissions: List<String>,
        val abilityId: Int,
        val inputSchema: String,
        val outputSchema: String,
        val compute: (JsonObject) -> JsonObject,
    )

    private var server: HttpServer? = null
    @Volatile private var nonce: String = ""
    private val denied = Collections.synchronizedSet(HashSet<String>())
    private val offline = Collections.synchronizedSet(HashSet<String>())
    private val log = Collections.synchronizedList(ArrayList<String>())

    private val tools: List<Tool> = listOf(
        Tool(
            "calc.evaluate", "Calculator", "Evaluates an arithmetic expression with + - * / and parentheses",
            TOOLKIT, emptyList(), 1,
            """{"type":"object","properties":{"expression":{"type":"string"}},"required":["expression"]}""",
            """{"type":"object","properties":{"value":{"type":"number"}}}""",
        ) { args -> JsonObject().also { it.add("value", number(Calc(string(args, "expression")).parse())) } },
        Tool(
            "text.stats", "Text statistics", "Counts the characters, words and lines of a text and gives it in upper case",
            TOOLKIT, emptyList(), 2,
            """{"type":"object","properties":{"text":{"type":"string"}},"required":["text"]}""",
            """{"type":"object","properties":{"chars":{"type":"integer"},"words":{"type":"integer"},"lines":{"type":"integer"},"upper":{"type":"string"}}}""",
        ) { args ->
            val text = string(args, "text")
            JsonObject().also {
                it.addProperty("chars", text.length)
                it.addProperty("words", text.split(Regex("\\s+")).count { w -> w.isNotEmpty() })
                it.addProperty("lines", if (text.isEmpty()) 0 else text.lines().size)
                it.addProperty("upper", text.uppercase())
            }
        },
        Tool(
            "time.format", "Time format", "Formats epoch milliseconds as an ISO-8601 date and time in a time zone",
            TOOLKIT, emptyList(), 3,
            """{"type":"object","properties":{"epochMillis":{"type":"integer"},"zone":{"type":"string"}},"required":["epochMillis"]}""",
            """{"type":"object","properties":{"iso":{"type":"string"}}}""",
        ) { args ->
            val millis = args.get("epochMillis")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asLong
                ?: throw IllegalArgumentException("epochMillis must be a number")
            val zone = args.get("zone")?.takeIf { it.isJsonPrimitive }?.asString ?: "UTC"
            JsonObject().also {
                it.addProperty("iso", Instant.ofEpochMilli(millis).atZone(ZoneId.of(zone)).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
            }
        },
        Tool(
            "gallery.thumbnail", "Gallery thumbnail", "Scales image dimensions down so the longer side fits maxSide",
            GALLERY, listOf("android.permission.READ_MEDIA_IMAGES"), 4,
            """{"type":"object","properties":{"width":{"type":"integer"},"height":{"type":"integer"},"maxSide":{"type":"integer"}},"required":["width","height","maxSide"]}""",
            """{"type":"object","properties":{"width":{"type":"integer"},"height":{"type":"integer"}}}""",
        ) { args ->
            val width = positive(args, "width")
            val height = positive(args, "height")
            val maxSide = positive(args, "maxSide")
            val scale = minOf(1.0, maxSide.toDouble() / max(width, height))
            JsonObject().also {
                it.addProperty("width", max(1L, (width * scale).roundToLong()))
                it.addProperty("height", max(1L, (height * scale).roundToLong()))
            }
        },
    )

    /** Starts on 127.0.0.1 ([port] 0 = any free port) with [nonce] (null = a random one). */
    fun start(port: Int = 0, nonce: String? = null): AbilityHostServer {
        this.nonce = nonce ?: randomNonce()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { exchange -> exchange.use { handle(it) } }
        s.start()
        server = s
        return this
    }

    fun port(): Int = server?.address?.port ?: 0

    fun nonce(): String = nonce

    /** Changes the nonce the server sends ([value] null = a random one). */
    fun rotateNonce(value: String? = null): String {
        nonce = value ?: randomNonce()
        return nonce
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Grants or withdraws the permissions of [tool]; all are granted at start. */
    fun grant(tool: String, granted: Boolean) {
        if (granted) denied.remove(tool) else denied.add(tool)
    }

    /** Marks the ability app [packageName] offline or back online. */
    fun setOffline(packageName: String, value: Boolean) {
        if (value) offline.add(packageName) else offline.remove(packageName)
    }

    /** The methods of the JSON-RPC requests received so far. */
    fun requests(): List<String> = synchronized(log) { ArrayList(log) }

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return respond(exchange, 405, JsonNull.INSTANCE, error(-32600, "method not allowed"))
        if (exchange.requestURI.path != "/mcp") return respond(exchange, 404, JsonNull.INSTANCE, error(-32601, "not found"))
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val request = try {
            JsonParser.parseString(body).asJsonObject
        } catch (e: Exception) {
            return respond(exchange, 400, JsonNull.INSTANCE, error(-32700, "parse error"))
        }
        val id = request.get("id") ?: JsonNull.INSTANCE
        val method = request.get("method")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        log.add(method)
        val auth = exchange.requestHeaders.getFirst("Authorization")
        if (auth == null || !auth.startsWith("Bearer ")) {
            return respond(exchange, 401, id, error(401, "unauthorized"))
        }
        val params = request.get("params")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val answer: Pair<JsonElement?, JsonObject?> = when (method) {
            "tools/list" -> JsonObject().also { o -> o.add("tools", JsonArray().also { a -> tools.forEach { a.add(summary(it)) } }) } to null
            "tools/search" -> search(params) to null
            "tools/describe" -> find(params)?.let { describe(it) to null } ?: (null to error(-32602, "unknown tool"))
            "tools/call" -> call(params)
            else -> null to error(-32601, "method not found: $method")
        }
        respond(exchange, 200, id, answer.second, answer.first)
    }

    private fun find(params: JsonObject): Tool? {
        val name = params.get("name")?.takeIf { it.isJsonPrimitive }?.asString
        return tools.firstOrNull { it.name == name }
    }

    private fun summary(tool: Tool) = JsonObject().also {
        it.addProperty("name", tool.name)
        it.addProperty("description", tool.description)
        it.addProperty("timeout", TIMEOUT)
        it.addProperty("packageName", tool.packageName)
        it.add("permissions", JsonArray().also { a -> tool.permissions.forEach(a::add) })
    }

    private fun describe(tool: Tool) = JsonObject().also {
        it.addProperty("name", tool.name)
        it.addProperty("display_name", tool.displayName)
        it.addProperty("description", tool.description)
        it.add("input_schema", JsonParser.parseString(tool.inputSchema))
        it.add("output_schema", JsonParser.parseString(tool.outputSchema))
        it.add("permissions", JsonArray().also { a -> tool.permissions.forEach(a::add) })
        it.addProperty("timeout", TIMEOUT)
        it.addProperty("package_name", tool.packageName)
        it.addProperty("function_name", tool.name.substringAfter('.'))
        it.addProperty("call_type", "sync")
        it.addProperty("ability_id", tool.abilityId)
        it.add("extra", JsonObject().also { e -> e.addProperty("host", "stand-in") })
    }

    private fun search(params: JsonObject): JsonArray {
        val query = params.get("query")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty().lowercase()
        val topK = params.get("top_k")?.takeIf { it.isJsonPrimitive }?.asInt ?: 10
        val tokens = query.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        val scored = if (tokens.isEmpty()) emptyList() else tools.map { tool ->
            val text = "${tool.name} ${tool.displayName} ${tool.description}".lowercase()
            tool to tokens.count { text.contains(it) }.toDouble() / tokens.size
        }.filter { it.second > 0 }.sortedWith(compareByDescending<Pair<Tool, Double>> { it.second }.thenBy { it.first.name })
        return JsonArray().also { a ->
            scored.take(max(0, topK)).forEach { (tool, score) ->
                a.add(JsonObject().also {
                    it.addProperty("name", tool.name)
                    it.addProperty("description", tool.description)
                    it.addProperty("score", score)
                })
            }
        }
    }

    private fun call(params: JsonObject): Pair<JsonElement?, JsonObject?> {
        val tool = find(params) ?: return null to error(-32602, "unknown tool")
        val args = params.get("arguments") ?: JsonObject()
        if (!args.isJsonObject) return null to error(-32602, "arguments must be an object")
        val convert = params.get("_meta")?.takeIf { it.isJsonObject }?.asJsonObject
            ?.get("convert_permission_auth")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
        val failure = when {
            tool.packageName in offline -> 10501 to "${tool.displayName} is offline"
            tool.name in denied -> 10304 to "${tool.displayName} lacks ${tool.permissions.joinToString()}"
            else -> null
        }
        if (failure != null) {
            return if (convert) toolError(failure.first, failure.second) to null else null to error(failure.first, failure.second)
        }
        val value = try {
            tool.compute(args.asJsonObject)
        } catch (e: Exception) {
            return toolError(0, e.message ?: e.javaClass.simpleName) to null
        }
        return JsonObject().also {
            it.add("content", JsonArray().also { a ->
                a.add(JsonObject().also { c ->
                    c.addProperty("type", "text")
                    c.addProperty("text", value.toString())
                })
            })
            it.add("structuredContent", value)
            it.addProperty("isError", false)
            it.add("_meta", JsonObject().also { m ->
                m.addProperty("tool", tool.name)
                m.addProperty("abilityId", tool.abilityId)
            })
        } to null
    }

    private fun toolError(code: Int, message: String) = JsonObject().also {
        it.add("content", JsonArray().also { a ->
            a.add(JsonObject().also { c ->
                c.addProperty("type", "text")
                c.addProperty("text", message)
            })
        })
        it.addProperty("isError", true)
        it.addProperty("errorCode", code)
        it.addProperty("errorMsg", message)
    }

    private fun error(code: Int, message: String) = JsonObject().also {
        it.addProperty("code", code)
        it.addProperty("message", message)
    }

    private fun respond(exchange: HttpExchange, status: Int, id: JsonElement, error: JsonObject?, result: JsonElement? = null) {
        val body = JsonObject()
        body.addProperty("jsonrpc", "2.0")
        body.add("id", id)
        if (error != null) body.add("error", error) else body.add("result", result)
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("X-Mcp-Nonce", nonce)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** + - * / and parentheses over decimal numbers. */
    private class Calc(private val s: String) {
        private var i = 0

        fun parse(): Double {
            val v = sum()
            skip()
            require(i == s.length) { "unexpected '${s.getOrNull(i)}' in expression" }
            return v
        }

        private fun sum(): Double {
            var v = product()
            while (true) {
                skip()
                v = when (s.getOrNull(i)) {
                    '+' -> { i++; v + product() }
                    '-' -> { i++; v - product() }
                    else -> return v
                }
            }
        }

        private fun product(): Double {
            var v = unary()
            while (true) {
                skip()
                v = when (s.getOrNull(i)) {
                    '*' -> { i++; v * unary() }
                    '/' -> { i++; unary().let { d -> require(d != 0.0) { "division by zero" }; v / d } }
                    else -> return v
                }
            }
        }

        private fun unary(): Double {
            skip()
            if (s.getOrNull(i) == '-') { i++; return -unary() }
            if (s.getOrNull(i) == '(') {
                i++
                val v = sum()
                skip()
                require(s.getOrNull(i) == ')') { "missing ')'" }
                i++
                return v
            }
            val start = i
            while (i < s.length && (s[i].isDigit() || s[i] == '.')) i++
            return s.substring(start, i).toDoubleOrNull() ?: throw IllegalArgumentException("number expected at $start")
        }

        private fun skip() {
            while (i < s.length && s[i].isWhitespace()) i++
        }
    }

    companion object {
        const val TOOLKIT = "com.example.ability.toolkit"
        const val GALLERY = "com.example.ability.gallery"
        private const val TIMEOUT = 30

        private fun randomNonce(): String {
            val bytes = ByteArray(16)
            SecureRandom().nextBytes(bytes)
            return bytes.joinToString("") { "%02x".format(it) }
        }

        private fun string(args: JsonObject, key: String): String =
            args.get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
                ?: throw IllegalArgumentException("$key must be a string")

        private fun positive(args: JsonObject, key: String): Long =
            args.get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asLong?.takeIf { it > 0 }
                ?: throw IllegalArgumentException("$key must be a positive number")

        private fun number(v: Double): JsonPrimitive =
            if (v.isFinite() && v == Math.rint(v) && Math.abs(v) < 1e15) JsonPrimitive(v.toLong()) else JsonPrimitive(v)
    }
}
