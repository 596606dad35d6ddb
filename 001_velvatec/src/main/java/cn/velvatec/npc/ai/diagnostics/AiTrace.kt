/*
 * Keeps a shared, bounded history of AI trace events in a single global deque and in one deque per
 * entity, so callers can read recent events overall or for one NPC. Each call to record() builds
 * one event, appends it to the global deque and then, if it has an entity, to that entity's deque.
 * After each append the deque is trimmed from its head, so the newest events are the ones kept.
 * Readers get copied snapshots, and clearEntity() affects only the per-entity history.
 */
package cn.velvatec.npc.ai.diagnostics

import cn.velvatec.npc.util.time.GameClock
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicLong

/**
 * NPC AI 决策轨迹记录器。
 *
 * - 事件按递增顺序号分配
 * - 环形缓冲，每实体 256 条、全局 4096 条
 * - [TraceEvent.details] 是自由 Map
 */
object AiTrace {

    enum class Domain { PATH, COMBAT, PERCEPTION }

    data class TraceEvent(
        val sequence: Long,
        val domain: Domain,
        val event: String,
        val entityId: UUID?,
        val requestId: UUID? = null,
        val timestampMs: Long = GameClock.nowMs(),
        val details: Map<String, Any?> = emptyMap(),
    )

    private const val GLOBAL_LIMIT = 4096
    private const val ENTITY_LIMIT = 256

    /**
     * Incremented once per record() call, so sequence numbers start at 1 and are unique even when
     * threads record at the same time.
     */
    private val seq = AtomicLong(0L)
    private val globalEvents: ConcurrentLinkedDeque<TraceEvent> = ConcurrentLinkedDeque()
    private val byEntity: ConcurrentHashMap<UUID, ConcurrentLinkedDeque<TraceEvent>> = ConcurrentHashMap()

    fun record(
        domain: Domain,
        event: String,
        entityId: UUID?,
        requestId: UUID? = null,
        details: Map<String, Any?> = emptyMap(),
    ) {
        val trace = TraceEvent(
            sequence = seq.incrementAndGet(),
            domain = domain,
            event = event,
            entityId = entityId,
            requestId = requestId,
            details = details,
        )
        globalEvents.addLast(trace)
        trim(globalEvents, GLOBAL_LIMIT)

        if (entityId != null) {
            // computeIfAbsent creates the entity's deque on its first event, so two threads
            // recording for a new entity share one deque.
            val queue = byEntity.computeIfAbsent(entityId) { ConcurrentLinkedDeque() }
            queue.addLast(trace)
            trim(queue, ENTITY_LIMIT)
        }
    }

    /**
     * Copies the deque and returns its newest events, oldest first; a limit of 0 or less is raised
     * to 1, so limit 0 returns the single newest event.
     */
    fun recentGlobal(limit: Int = 50): List<TraceEvent> =
        globalEvents.toList().takeLast(limit.coerceAtLeast(1))

    /**
     * Returns an empty list for an entity that has never been recorded or has been cleared.
     */
    fun recentByEntity(entityId: UUID, limit: Int = 50): List<TraceEvent> =
        byEntity[entityId]?.toList()?.takeLast(limit.coerceAtLeast(1)) ?: emptyList()

    fun clearEntity(entityId: UUID) {
        // Events for this entity stay in the global history until newer events trim them away.
        byEntity.remove(entityId)
    }

    private fun trim(queue: ConcurrentLinkedDeque<TraceEvent>, limit: Int) {
        // Polls from the head, where the oldest events are, until the size is at most limit.
        while (queue.size > limit) queue.pollFirst()
    }
}
