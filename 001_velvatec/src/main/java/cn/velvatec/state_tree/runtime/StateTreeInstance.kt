/*
 * Runs one registered state tree definition on one entity. start builds the executor, applies
 * stable variable defaults and enters the initial states. A ticking caller then asks due and calls
 * progress, which advances delays and scheduled tasks on a millisecond timeline taken from the
 * game tick, cancels tasks of states that are no longer active and drains the queued events.
 * sendEvent and enqueueScriptEvent feed the same queue. drainEvents is guarded by the dispatching
 * flag, so events sent while one is being delivered are handled by the outer loop. deliver
 * compares the active states before and after each event to count transitions, record history and
 * apply per-state variable defaults.
 */
package cn.velvatec.state_tree.runtime

import cn.velvatec.npc.DbeNpc
import cn.velvatec.state_tree.core.StateTreeDefinitionRepository
import cn.velvatec.state_tree.model.SCXML
import cn.velvatec.state_tree.model.StateTreeExecutionRecord
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import org.apache.commons.scxml2.SCXMLExecutor
import org.apache.commons.scxml2.TriggerEvent
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * One running state tree on one entity: the definition registered under [id], run by an SCXML
 * executor whose root context also holds this instance as "stateTreeInstance". Events are delivered
 * one at a time; events raised while one is being handled (script events, delay callbacks) wait in a
 * queue and follow it. While a blocking delay runs, only "__delay_done" is delivered; other events
 * are held and follow the "__delay_done" that ends the delay.
 */
class StateTreeInstance(
    private val entity: Entity,
    val id: ResourceLocation,
) : StateTreeTaskRuntime {

    /**
     * Also turns false by itself once the executor stops running, for example after it reaches a
     * top-level final state.
     */
    @Volatile
    var isRunning: Boolean = false
        private set

    /**
     * While paused, due returns false and drainEvents delivers nothing, but a direct progress call
     * still advances delays and tasks.
     */
    @Volatile
    var isPaused: Boolean = false

    private var definition: SCXML? = null
    /**
     * Null before a successful start and after stop or a failed start. Every executor-backed read
     * then returns an empty result.
     */
    private var executor: SCXMLExecutor? = null
    private val delayManager = StateTreeDelayManager()
    private val taskScheduler = StateTreeTaskScheduler(this)
    /**
     * May be filled from any thread. heldEvents is only touched inside drainEvents, while
     * dispatching is set.
     */
    private val pendingEvents = ConcurrentLinkedQueue<Pair<String, Map<String, Any?>>>()
    private val heldEvents = ArrayDeque<Pair<String, Map<String, Any?>>>()
    /**
     * Re-entrancy guard: an event sent from inside a delivery is only queued, and the loop that is
     * already running picks it up.
     */
    private var dispatching = false
    /**
     * MIN_VALUE means no progress has happened yet, so the first due check is true.
     */
    private var lastProgressTick = Long.MIN_VALUE
    private var eventCount = 0L
    private var transitionCount = 0L
    private var startedAtTick = 0L
    private val history = ArrayDeque<StateTreeExecutionRecord>()

    override fun getTaskRuntimeId(): Any = id

    /**
     * Returns true at once when already running. Returns false when no definition is registered
     * for the id, or when the executor fails to build or start.
     */
    fun start(): Boolean {
        if (isRunning) return true
        val scxml = StateTreeDefinitionRepository.get(id)
        if (scxml == null) {
            DbeNpc.LOGGER.warn("StateTreeInstance: no definition registered for {}", id)
            return false
        }
        return runCatching {
            val created = StateTreeExecutorFactory.createExecutor(entity, scxml)
            // Set before go(), so the onentry actions of the initial states can already find this
            // instance.
            created.rootContext.setLocal("stateTreeInstance", this)
            StateTreeVariableDefaults.applyStableDefaults(
                created.rootContext,
                scxml.metadata.stableVariableDefaults,
                id.toString(),
                "start",
            )
            // Running state is set before go(), so events that the initial actions raise pass the
            // isRunning checks and are queued.
            definition = scxml
            executor = created
            startedAtTick = gameTick()
            isRunning = true
            created.go()
            true
        }.getOrElse { error ->
            DbeNpc.LOGGER.error("StateTreeInstance: start failed for {} on {}", id, entity.uuid, error)
            isRunning = false
            executor = null
            false
        }
    }

    /**
     * isRunning turns false first, so later sends are dropped. The definition and history are
     * kept. A later start builds a new executor from whatever the repository then holds.
     */
    fun stop() {
        isRunning = false
        pendingEvents.clear()
        heldEvents.clear()
        delayManager.clearAllDelays()
        taskScheduler.clearAll()
        executor = null
    }

    fun ownerUuid(): UUID = entity.uuid

    /**
     * Sorted by id, not by depth, so currentState is the first id in that order: with "walk" and
     * "root" active, it returns "root".
     */
    override fun activeStates(): List<String> =
        executor?.status?.states?.mapNotNull { it.id }?.sorted() ?: emptyList()

    fun currentState(): String? = activeStates().firstOrNull()

    /** Names of the variables set in the tree's root context (the runtime's own entries left out). */
    val variableNames: Set<String>
        get() = (executor?.rootContext?.vars?.filter { (name, value) -> value != null && name !in CONTEXT_ENTRIES }?.keys ?: emptySet()).toSortedSet()

    /**
     * An unknown variable, a null value or a missing executor all give "".
     */
    fun getVariable(name: String): Any = executor?.rootContext?.get(name) ?: ""

    fun setVariable(name: String, value: Any?) {
        executor?.rootContext?.set(name, value)
    }

    /** The newest recorded events and state changes, oldest first, at most [maxEntries]. */
    fun history(maxEntries: Int): List<StateTreeExecutionRecord> = synchronized(history) {
        // A negative maxEntries gives an empty list. No more than MAX_HISTORY entries are ever
        // kept.
        history.toList().takeLast(maxEntries.coerceAtLeast(0))
    }

    private fun record(eventType: String, stateId: String?, eventName: String?, data: Map<String, Any?> = emptyMap()) {
        synchronized(history) {
            history.addLast(StateTreeExecutionRecord(gameTick(), eventType, stateId, eventName, data))
            while (history.size > MAX_HISTORY) history.removeFirst()
        }
    }

    /**
     * Events are dropped unless the instance is running. If this call comes from inside a
     * delivery, drainEvents returns at once and the outer loop delivers the event.
     */
    fun sendEvent(event: String, data: Map<String, Any?> = emptyMap()) {
        if (!isRunning) return
        pendingEvents.add(event to data)
        drainEvents()
    }

    /** Queues an event raised by a script; it is delivered after the event being handled. */
    fun enqueueScriptEvent(name: String, payload: Map<String, Any?>) {
        if (!isRunning) return
        pendingEvents.add(name to payload)
        if (!dispatching) drainEvents()
    }

    fun startBlockingDelay(delayMs: Long, callback: () -> Unit): String =
        delayManager.startDelay(delayMs, callback, timelineMs(), blocking = true)

    /**
     * With tickFrequency 5 and the last progress at tick 100, tick 104 gives false and tick 105
     * gives true.
     */
    fun due(nowTick: Long): Boolean {
        if (!isRunning || isPaused) return false
        val frequency = (definition?.metadata?.tickFrequency ?: 1).coerceAtLeast(1)
        return lastProgressTick == Long.MIN_VALUE || nowTick - lastProgressTick >= frequency
    }

    /**
     * Delays and tasks advance before the drain, so events they queue on this tick are delivered
     * in the same call.
     */
    fun progress(nowTick: Long) {
        if (!isRunning) return
        lastProgressTick = nowTick
        val nowMs = nowTick * MS_PER_TICK
        delayManager.updateDelays(nowMs)
        taskScheduler.tick(nowMs)
        taskScheduler.cancelInactiveTasks(activeStates().toSet())
        drainEvents()
    }

    fun statistics(): Map<String, Any?> = mapOf(
        "id" to id.toString(),
        "entity" to entity.uuid.toString(),
        "running" to isRunning,
        "paused" to isPaused,
        "activeStates" to activeStates(),
        "events" to eventCount,
        "transitions" to transitionCount,
        "startedAtTick" to startedAtTick,
        "activeDelays" to delayManager.getActiveDelayCount(),
    )

    private fun drainEvents() {
        if (dispatching) return
        dispatching = true
        try {
            while (isRunning && !isPaused) {
                // Held events go once no blocking delay is left, but after a queued "__delay_done".
                val released = !delayManager.hasBlockingDelays() && pendingEvents.peek()?.first != DELAY_DONE_EVENT
                // Held events are taken first once released. Example: a blocking delay is active
                // and the queue holds "hit" then "__delay_done". "hit" is moved to heldEvents, and
                // "__delay_done" is delivered. If that ends the delay, the next pass releases
                // "hit". With nothing left to take, the loop stops.
                val next = heldEvents.takeIf { released }?.removeFirstOrNull() ?: pendingEvents.poll() ?: break
                if (delayManager.hasBlockingDelays() && next.first != DELAY_DONE_EVENT) {
                    heldEvents += next
                    continue
                }
                deliver(next.first, next.second)
            }
        } finally {
            dispatching = false
        }
    }

    /**
     * An exception from the executor is logged at debug level and swallowed. The state comparison
     * still runs afterwards.
     */
    private fun deliver(event: String, data: Map<String, Any?>) {
        val current = executor ?: return
        val before = activeStates()
        eventCount++
        runCatching { current.triggerEvent(TriggerEvent(event, TriggerEvent.SIGNAL_EVENT, data)) }
            .onFailure { DbeNpc.LOGGER.debug("StateTreeInstance: event '{}' failed on {}", event, id, it) }
        val after = activeStates()
        // One event counts as one transition, however many states changed. Each newly entered
        // state gets its variable defaults again, which overwrites any values set earlier.
        if (after != before) {
            transitionCount++
            after.filterNot(before::contains).forEach { stateId ->
                record("enter", stateId, event, data)
                definition?.metadata?.let { metadata ->
                    StateTreeVariableDefaults.stateDefaults(metadata, stateId).forEach { (name, value) ->
                        current.rootContext.setLocal(name, value)
                    }
                }
            }
        }
        // Unlike stop, this leaves the queues, delays and tasks as they are.
        if (!current.isRunning) {
            isRunning = false
        }
    }

    /**
     * Gives 0 when the entity's level cannot be read.
     */
    override fun gameTick(): Long = runCatching { entity.level().gameTime }.getOrDefault(0L)

    override fun timelineMs(): Long = gameTick() * MS_PER_TICK

    override fun cleanupTaskResources(taskId: String): Int = 0

    companion object {
        private const val MS_PER_TICK = 50L
        private const val DELAY_DONE_EVENT = "__delay_done"
        private const val MAX_HISTORY = 256
        /**
         * Runtime entries that variableNames leaves out.
         */
        private val CONTEXT_ENTRIES = setOf("entity", "level", "definition", "stateTreeId", "executor", "stateTreeInstance", "_event")
    }
}
