/*
 * Drives the taint tools through `McpHandler.handleRequest` as JSON-RPC 2.0 text. `rpc` wraps a
 * method and its params in a request with id 7. `call` goes through tools/call and parses the
 * tool's own JSON answer from the first content item. The tests start, report and stop a trace,
 * and record writes into a trace until its end tick. They also look up live entities by class name
 * and check the error answers to bad requests.
 */
package cn.velvatec.tools.debug

import cn.velvatec.Launched
import cn.velvatec.tools.debug.mcp.McpHandler
import cn.velvatec.tools.debug.taint.TaintMcpTools
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.animal.Pig
import net.neoforged.neoforge.server.ServerLifecycleHooks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The taint tools as the debug server's MCP endpoint answers them (JSON-RPC in, JSON-RPC out). */
class TaintMcpTest {
    private fun rpc(method: String, params: String = "{}"): JsonObject =
        JsonParser.parseString(McpHandler.handleRequest("""{"jsonrpc":"2.0","id":7,"method":"$method","params":$params}""")).asJsonObject

    /**
     * The tool's answer is JSON text inside content[0].text. The first value of the pair is true
     * when isError is false.
     */
    private fun call(tool: String, arguments: String = "{}"): Pair<Boolean, JsonObject> {
        val result = rpc("tools/call", """{"name":"$tool","arguments":$arguments}""").getAsJsonObject("result")
        val text = result.getAsJsonArray("content")[0].asJsonObject.get("text").asString
        return !result.get("isError").asBoolean to JsonParser.parseString(text).asJsonObject
    }

    @Test
    fun traceIsStartedReportedAndStoppedThroughToolCalls() {
        val tools = rpc("tools/list").getAsJsonObject("result").getAsJsonArray("tools").map { it.asJsonObject.get("name").asString }
        // The handler lists exactly these five tools, in this order.
        assertEquals(listOf("taint_init", "taint_trace", "taint_stop", "taint_report", "taint_get_instances"), tools)

        val (started, trace) = call("taint_trace", """{"classPattern":"Pig*","methodPattern":"setPos","condition":"target.alive == true","durationTicks":20}""")
        assertTrue(started, trace.toString())
        val traceId = trace.get("traceId").asString
        assertEquals("Pig*", trace.getAsJsonObject("filter").get("classPattern").asString)
        // `endTick` is `startTick` plus `durationTicks`, here 20 ticks later.
        assertEquals(trace.get("startTick").asInt + 20, trace.get("endTick").asInt)

        val (reported, report) = call("taint_report", """{"traceId":"$traceId"}""")
        assertTrue(reported, report.toString())
        assertTrue(report.get("active").asBoolean)
        val (stopped, stop) = call("taint_stop", """{"traceId":"$traceId"}""")
        assertTrue(stopped)
        assertEquals(listOf(traceId), stop.getAsJsonArray("traceIds").map { it.asString })
        // A stopped trace still answers taint_report, with active set to false.
        assertFalse(call("taint_report", """{"traceId":"$traceId"}""").second.get("active").asBoolean)
    }

    @Test
    fun matchingWritesAreRecordedUntilTheTraceEndsAtItsEndTick() {
        // The pig is created in the overworld but not added to it.
        val server = Launched.commands.let { ServerLifecycleHooks.getCurrentServer() }
        val pig = Pig(EntityType.PIG, server.overworld())
        // With `durationTicks` 1, one server tick ends the trace.
        val traceId = call("taint_trace", """{"classPattern":"Pig","methodPattern":"setPos","condition":"target.alive == true","durationTicks":1}""").second.get("traceId").asString
        // As the movement mixins record a Y write (their injections are not applied on the stand-in host).
        TaintMcpTools.record(pig, "setPos", 64.0)
        // The two setPos writes match the trace. The move write does not match `methodPattern`.
        TaintMcpTools.record(pig, "setPos", 66.0)
        TaintMcpTools.record(pig, "move", 66.0)
        server.tickServer()
        // This write comes after the tick ended the trace, so `eventCount` stays 2.
        TaintMcpTools.record(pig, "setPos", 70.0)
        val report = call("taint_report", """{"traceId":"$traceId"}""").second
        assertFalse(report.get("active").asBoolean)
        assertEquals(2, report.get("eventCount").asInt)
        // 64.0 to 66.0 in one tick is a conflict with a gap of 2. It is graded HIGH, as the
        // analysis test expects for 0 to 2.
        assertEquals("HIGH", report.getAsJsonArray("conflicts")[0].asJsonObject.get("severity").asString)
    }

    @Test
    fun liveInstancesAreFoundByClassName() {
        Launched.commands
        val level = ServerLifecycleHooks.getCurrentServer().overworld()
        val pig = Pig(EntityType.PIG, level).also { assertTrue(level.addFreshEntity(it)) }
        // A limit of 1000 leaves room for any other pigs already in the level.
        val (ok, found) = call("taint_get_instances", """{"className":"Pig","limit":1000}""")
        assertTrue(ok)
        // Each instance line starts with Pig#<entity id> followed by the UUID.
        assertTrue(found.getAsJsonArray("instances").any { it.asString.startsWith("Pig#${pig.id} ${pig.uuid}") }, found.toString())
        // The fully qualified class name matches too, and a limit of 1 caps the list at one entry.
        assertEquals(1, call("taint_get_instances", """{"className":"net.minecraft.world.entity.animal.Pig","limit":1}""").second.getAsJsonArray("instances").size())
    }

    @Test
    fun badRequestsAreAnsweredAsErrors() {
        // These are the JSON-RPC 2.0 error codes: -32700 for a parse error, -32601 for an unknown
        // method, and -32602 for invalid params, here an unknown tool name.
        assertEquals(-32700, JsonParser.parseString(McpHandler.handleRequest("not json")).asJsonObject.getAsJsonObject("error").get("code").asInt)
        assertEquals(-32601, rpc("tools/run").getAsJsonObject("error").get("code").asInt)
        assertEquals(-32602, rpc("tools/call", """{"name":"taint_nothing"}""").getAsJsonObject("error").get("code").asInt)
        // ping answers with the request's id, 7.
        assertEquals(7, rpc("ping").get("id").asInt)

        // A refusal by the tool comes back as a result with isError set, not as a JSON-RPC error.
        // Its JSON carries a message.
        val (started, bad) = call("taint_trace", """{"condition":"alive == true"}""")
        assertFalse(started)
        assertEquals("condition must start with target", bad.get("message").asString)
        assertFalse(call("taint_stop", """{"traceId":"check-no-such-trace"}""").first)
        assertFalse(call("taint_report", """{"traceId":"check-no-such-trace"}""").first)
        // taint_get_instances fails when no className is given.
        assertFalse(call("taint_get_instances").first)
    }
}
