/*
 * Parses a JSON-RPC request body, dispatches on its method, and turns the response object back
 * into a string. "initialize" echoes the client's protocolVersion and advertises a tools
 * capability. "tools/list" turns the tools table into entries that each carry a flat object
 * inputSchema. "tools/call" maps a tool name onto a TaintMcpTools call with defaults filled in,
 * then wraps the outcome as one text content item. Each response carries jsonrpc "2.0" and the
 * request's id, or a null id when the body could not be parsed.
 */
package cn.velvatec.tools.debug.mcp

import cn.velvatec.tools.debug.taint.TaintMcpTools
import cn.velvatec.tools.debug.taint.TaintTickApplier
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Answers the debug server's MCP (JSON-RPC 2.0) requests: initialize, ping, tools/list and
 * tools/call for the taint tools of [TaintMcpTools]. Returns the response as a JSON string.
 */
object McpHandler {
    /**
     * Used only when the client's initialize params leave out protocolVersion or set it to null.
     */
    private const val PROTOCOL_VERSION = "2025-03-26"

    /**
     * properties maps an argument name to a JSON type name and becomes the inputSchema properties.
     * No argument is marked required, so callTool supplies the defaults.
     */
    private data class Tool(val name: String, val description: String, val properties: Map<String, String>)

    /**
     * This order is the order tools/list reports. Each name must match a branch in callTool, or
     * calling it yields "unknown tool".
     */
    private val tools = listOf(
        Tool("taint_init", "Clear every taint trace.", emptyMap()),
        Tool(
            "taint_trace", "Start tracing writes that match a class, method and condition filter.",
            mapOf("classPattern" to "string", "methodPattern" to "string", "condition" to "string", "durationTicks" to "integer"),
        ),
        Tool("taint_stop", "Stop one trace, or all of them.", mapOf("traceId" to "string")),
        Tool(
            "taint_report", "Conflicts and anomalies found in a trace's events.",
            mapOf("traceId" to "string", "classPattern" to "string", "methodPattern" to "string", "condition" to "string"),
        ),
        Tool("taint_get_instances", "Live entities of a class.", mapOf("className" to "string", "limit" to "integer")),
    )

    fun handleRequest(body: String): String {
        /**
         * A body that is not JSON, or is JSON but not an object (an array, for example), fails
         * inside runCatching. It is answered with a null id.
         */
        val request = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull()
            ?: return error(null, -32700, "parse error").toString()
        val id = request.get("id")
        /**
         * Missing or non-object params become an empty object, so later lookups return null and
         * the defaults apply.
         */
        val params = request.get("params")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        /**
         * A missing or JSON-null method becomes null and falls through to "method not found".
         */
        return when (request.get("method")?.takeIf { !it.isJsonNull }?.asString) {
            "initialize" -> result(id, JsonObject().apply {
                addProperty("protocolVersion", params.string("protocolVersion") ?: PROTOCOL_VERSION)
                add("capabilities", JsonObject().apply { add("tools", JsonObject()) })
                add("serverInfo", JsonObject().apply {
                    addProperty("name", "dbe-debug")
                    addProperty("version", "1.0")
                })
            })
            "ping" -> result(id, JsonObject())
            "tools/list" -> result(id, JsonObject().apply { add("tools", toolList()) })
            "tools/call" -> callTool(id, params)
            else -> error(id, -32601, "method not found")
        }.toString()
    }

    private fun toolList(): JsonArray = JsonArray().apply {
        for (tool in tools) add(JsonObject().apply {
            addProperty("name", tool.name)
            addProperty("description", tool.description)
            add("inputSchema", JsonObject().apply {
                addProperty("type", "object")
                add("properties", JsonObject().apply {
                    tool.properties.forEach { (name, type) -> add(name, JsonObject().apply { addProperty("type", type) }) }
                })
            })
        })
    }

    private fun callTool(id: JsonElement?, params: JsonObject): JsonObject {
        val args = params.get("arguments")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        // For example, {"name":"taint_trace","arguments":{"classPattern":"Foo"}} calls
        // taintTrace("Foo", "*", null, 100, current TaintTickApplier.tickCount). An unknown name
        // returns an error straight away and skips the result wrapping below.
        val outcome = when (params.string("name")) {
            "taint_init" -> TaintMcpTools.taintInit()
            "taint_trace" -> TaintMcpTools.taintTrace(
                args.string("classPattern") ?: "*",
                args.string("methodPattern") ?: "*",
                args.string("condition"),
                args.int("durationTicks") ?: 100,
                TaintTickApplier.tickCount,
            )
            "taint_stop" -> TaintMcpTools.taintStop(args.string("traceId"))
            "taint_report" -> TaintMcpTools.taintReport(
                args.string("traceId").orEmpty(),
                args.string("classPattern").orEmpty(),
                args.string("methodPattern").orEmpty(),
                args.string("condition"),
            )
            "taint_get_instances" -> TaintMcpTools.taintGetInstances(args.string("className").orEmpty(), args.int("limit") ?: 10)
            else -> return error(id, -32602, "unknown tool: ${params.string("name")}")
        }
        // A failed tool outcome is still a normal JSON-RPC result, flagged by isError, and not a
        // JSON-RPC error. The outcome itself travels as text from encodeResult.
        return result(id, JsonObject().apply {
            add("content", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("type", "text")
                    addProperty("text", TaintMcpTools.encodeResult(outcome))
                })
            })
            addProperty("isError", !outcome.ok)
        })
    }

    private fun result(id: JsonElement?, result: JsonElement): JsonObject = JsonObject().apply {
        addProperty("jsonrpc", "2.0")
        // Gson stores a null id as JsonNull, so the reply to an unparsable body contains "id":
        // null.
        add("id", id)
        add("result", result)
    }

    private fun error(id: JsonElement?, code: Int, message: String): JsonObject = JsonObject().apply {
        addProperty("jsonrpc", "2.0")
        add("id", id)
        add("error", JsonObject().apply {
            addProperty("code", code)
            addProperty("message", message)
        })
    }

    /**
     * A number is read as its text, so "traceId": 5 gives "5". JSON null counts as absent.
     */
    private fun JsonObject.string(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString
    /**
     * A value that cannot be read as an int becomes null, so the caller's default is used. For
     * example, "limit": "abc" falls back to 10.
     */
    private fun JsonObject.int(key: String): Int? = get(key)?.takeIf { !it.isJsonNull }?.let { runCatching { it.asInt }.getOrNull() }
}
