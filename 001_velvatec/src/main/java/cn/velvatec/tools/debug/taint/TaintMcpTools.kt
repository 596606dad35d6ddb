package cn.velvatec.tools.debug.taint

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.server.ServerLifecycleHooks

/**
 * The taint tools the debug server offers (over its HTTP routes and MCP): start and stop traces of
 * writes matching a class, method and condition filter, and report the conflicts and anomalies
 * [TaintAnalyzer] finds in the events a trace collected.
 */
object TaintMcpTools {
    /** The answer of every tool, encoded as JSON by [encodeResult]. */
    @Serializable
    data class TaintToolResult(
        val ok: Boolean,
        val message: String = "",
        val traceId: String? = null,
        val filter: TargetFilter? = null,
        val startTick: Int? = null,
        val endTick: Int? = null,
        val active: Boolean? = null,
        val eventCount: Int = 0,
        val traceIds: List<String> = emptyList(),
        val conflicts: List<ConflictReport> = emptyList(),
        val anomalies: List<AnomalyReport> = emptyList(),
        val callFrequency: Map<String, Int> = emptyMap(),
        val threadDistribution: Map<String, Int> = emptyMap(),
        val instances: List<String> = emptyList(),
    )

    /** One trace: its filter, its tick window and the write events recorded for it. */
    private class TraceSession(
        val id: String,
        val filter: TargetFilter,
        val evaluator: ConditionEvaluator?,
        val startTick: Int,
        val endTick: Int,
    ) {
        /**
         * Read by record on whatever thread writes and cleared by endTraces and taintStop, hence
         * volatile.
         */
        @Volatile
        var active: Boolean = true
        /**
         * Iteration and count-then-add still need the list's own lock, which record and
         * taintReport take.
         */
        val events: MutableList<TaintEvent> = java.util.Collections.synchronizedList(mutableListOf())
    }

    /**
     * Defaults are left out, so an answer carries only the fields a tool set.
     */
    private val json = Json { encodeDefaults = false }
    private val traces = ConcurrentHashMap<String, TraceSession>()

    /** Clears every trace, so a new tracking run starts empty. */
    fun taintInit(): TaintToolResult {
        // Active traces are removed too, not just stopped, and their events are lost.
        traces.clear()
        return TaintToolResult(ok = true, message = "taint tracking ready")
    }

    /**
     * Starts a trace of writes by methods matching [methodPattern] on classes matching
     * [classPattern] ("*" matches any run of characters), for [durationTicks] ticks from
     * [currentTick]. A condition that does not parse starts no trace.
     */
    fun taintTrace(
        classPattern: String,
        methodPattern: String,
        condition: String?,
        durationTicks: Int,
        currentTick: Int,
    ): TaintToolResult {
        val parsed = ConditionParser.parse(condition)
        if (parsed.error != null) return TaintToolResult(ok = false, message = parsed.error)
        // Blank patterns are kept as "*" and a blank condition as null.
        val filter = TargetFilter(classPattern.ifBlank { "*" }, methodPattern.ifBlank { "*" }, condition?.takeIf { it.isNotBlank() })
        // A duration of zero or less still traces one tick: at tick 100 with duration 20 the end
        // is 120, and with duration 0 it is 101.
        val session = TraceSession(
            id = UUID.randomUUID().toString(),
            filter = filter,
            evaluator = parsed.evaluator,
            startTick = currentTick,
            endTick = currentTick + durationTicks.coerceAtLeast(1),
        )
        // Traces stay in the map after they end so reports can still read their events; only
        // taintInit removes them.
        traces[session.id] = session
        return TaintToolResult(
            ok = true,
            message = "trace started",
            traceId = session.id,
            filter = filter,
            startTick = session.startTick,
            endTick = session.endTick,
            active = true,
        )
    }

    /** Ends every active trace whose end tick [tick] has reached; the server tick calls it. */
    fun endTraces(tick: Int) {
        // The server calls this right after raising its count, so a trace ending at tick 120
        // records nothing made in tick 120.
        traces.values.filter { it.active && tick >= it.endTick }.forEach { it.active = false }
    }

    /**
     * Records one write of [newValue] by [methodName] to [target] in every active trace whose
     * class and method patterns match it (the simple or full class name) and whose condition holds
     * for the target. The tick is the target's side's tick count; the caller is the first frame
     * outside the written method and this recorder.
     */
    @JvmStatic
    fun record(target: Any, methodName: String, newValue: Any?) {
        // The class pattern is tried on both the simple and the full name; a trace without a
        // condition takes every write its patterns match.
        val sessions = traces.values.filter { session ->
            session.active && globRegex(session.filter.methodPattern).matches(methodName) &&
                globRegex(session.filter.classPattern).let { it.matches(target.javaClass.simpleName) || it.matches(target.javaClass.name) } &&
                session.evaluator?.matches(target) ?: true
        }
        // Returning here skips the stack walk when no trace wants the write.
        if (sessions.isEmpty()) return
        // Only entities on a client level use the client count; every other target uses the server
        // count.
        val tick = if ((target as? Entity)?.level()?.isClientSide == true) TaintClientTickApplier.tickCount else TaintTickApplier.tickCount
        val thread = Thread.currentThread()
        // Frames of Thread, this object, the written method and names containing "dbe$" are
        // dropped; the first three left form the call path.
        val callers = thread.stackTrace.filter {
            it.className != Thread::class.java.name && it.className != TaintMcpTools::class.java.name &&
                it.methodName != methodName && !it.methodName.contains("dbe$")
        }.take(3)
        val caller = callers.firstOrNull()?.className.orEmpty().split('.')
        // For cn.velvatec.x.Y the module is x ("dbe" when absent); otherwise the second package
        // part, so net.minecraft.world.Z gives "minecraft"; a class without a package gives its
        // own name.
        val module = if (caller.take(2) == listOf("cn", "velvatec")) caller.getOrElse(2) { "dbe" } else caller.getOrElse(1) { caller[0] }
        // Counting and adding under one lock keeps eventIndexInTick unique per trace and tick: 0,
        // 1, 2 and so on.
        for (session in sessions) synchronized(session.events) {
            session.events += TaintEvent(
                eventId = UUID.randomUUID().toString(),
                tickCount = tick,
                eventIndexInTick = session.events.count { it.tickCount == tick },
                timestamp = System.nanoTime(),
                threadType = threadType(thread.name),
                threadName = thread.name,
                targetHash = "${target.javaClass.simpleName}@${Integer.toHexString(System.identityHashCode(target))}",
                methodName = methodName,
                shortCallPath = callers.joinToString(" <- ") { "${it.className.substringAfterLast('.')}.${it.methodName}" },
                callerModule = module,
                newValue = newValue?.toString(),
            )
        }
    }

    /** The server's and the client's main threads run the game; netty's threads carry its name. */
    private fun threadType(name: String): ThreadType = when {
        name == "Server thread" || name == "Render thread" -> ThreadType.GAME
        name.contains("netty", ignoreCase = true) -> ThreadType.NETWORK
        else -> ThreadType.UNKNOWN
    }

    /** Stops one trace, or every active trace when [traceId] is null or blank. */
    fun taintStop(traceId: String?): TaintToolResult {
        val stopped = if (traceId.isNullOrBlank()) {
            traces.values.filter { it.active }
        } else {
            // A named trace counts as stopped even when it had already ended.
            listOfNotNull(traces[traceId] ?: return TaintToolResult(ok = false, message = "unknown trace: $traceId"))
        }
        stopped.forEach { it.active = false }
        return TaintToolResult(ok = true, message = "stopped ${stopped.size} trace(s)", traceIds = stopped.map { it.id })
    }

    /**
     * Reports the events of one trace (every trace when [traceId] is blank) whose target and
     * method match the given patterns: their conflicts, anomalies, call counts and threads.
     */
    fun taintReport(traceId: String, classPattern: String, methodPattern: String, condition: String?): TaintToolResult {
        // A blank id reports across every trace, ended ones included.
        val sessions = if (traceId.isBlank()) traces.values.toList()
        else listOf(traces[traceId] ?: return TaintToolResult(ok = false, message = "unknown trace: $traceId"))
        // Here the condition is evaluated against each event, not the written target, so its paths
        // name event fields.
        val parsed = ConditionParser.parse(condition)
        if (parsed.error != null) return TaintToolResult(ok = false, message = parsed.error)
        val classRegex = globRegex(classPattern)
        // Events keep only the simple class name, so the pattern's last dotted part is tried too:
        // "net.foo.Bar" still matches Bar.
        val simpleClassRegex = globRegex(classPattern.substringAfterLast('.'))
        val methodRegex = globRegex(methodPattern)
        // Each list is copied under its lock so recording can go on while the copy is filtered.
        val events = sessions.flatMap { session -> synchronized(session.events) { session.events.toList() } }
            .filter { event ->
                val simpleName = event.targetHash.substringBefore('@')
                (classRegex.matches(event.targetHash) || classRegex.matches(simpleName) || simpleClassRegex.matches(simpleName)) &&
                    methodRegex.matches(event.methodName)
            }
            .filter { event -> parsed.evaluator?.matches(event) ?: true }
        val conflicts = TaintAnalyzer.detectConflicts(events).map { conflict ->
            ConflictReport(
                tick = conflict.tickCount,
                target = conflict.targetHash,
                field = conflict.methodName,
                severity = conflict.severity.name,
                writers = conflict.writers.map { WriterReport(it.caller, it.module, it.value, it.timestamp) },
                winner = conflict.winningWriter.caller,
                issue = "${conflict.writers.size} writes in tick ${conflict.tickCount}; the last one wins",
            )
        }
        val anomalies = TaintAnalyzer.detectAnomalies(events).map { AnomalyReport(it.type.name, it.description, it.suggestion) }
        return TaintToolResult(
            ok = true,
            traceId = traceId.ifBlank { null },
            active = sessions.any { it.active },
            eventCount = events.size,
            conflicts = conflicts,
            anomalies = anomalies,
            callFrequency = TaintAnalyzer.getCallFrequency(events),
            threadDistribution = TaintAnalyzer.getThreadDistribution(events),
        )
    }

    /**
     * Up to [limit] live server entities whose class has the given simple or full name, each as
     * "class#id uuid @ position".
     */
    fun taintGetInstances(className: String, limit: Int): TaintToolResult {
        if (className.isBlank()) return TaintToolResult(ok = false, message = "className required")
        val server = ServerLifecycleHooks.getCurrentServer()
            ?: return TaintToolResult(ok = false, message = "no running server")
        // Every level's entities are scanned; a negative limit yields none.
        val found = server.allLevels.asSequence()
            .flatMap { it.allEntities.asSequence() }
            .filter { it.javaClass.simpleName == className || it.javaClass.name == className }
            .take(limit.coerceAtLeast(0))
            .map { "${it.javaClass.simpleName}#${it.id} ${it.uuid} @ ${it.position()}" }
            .toList()
        return TaintToolResult(ok = true, instances = found, message = "${found.size} instance(s)")
    }

    fun encodeResult(result: TaintToolResult): String = json.encodeToString(TaintToolResult.serializer(), result)

    /** "*" matches any run of characters; an empty pattern matches everything. */
    private fun globRegex(pattern: String): Regex =
        Regex(pattern.ifBlank { "*" }.split('*').joinToString(".*") { Regex.escape(it) })
}
