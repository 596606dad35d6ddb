/*
 * Per-entity publish/subscribe channel for pathfinding events: callers register handlers against
 * an entity and an event name string (or "*"), and emit routes each event through a gate before
 * dispatch calls the matching handlers. Gap and stuck events are rate-limited per entity, and
 * replan events are buffered and merged within a short window. All state lives in concurrent maps
 * keyed by entity UUID. A pending replan is delivered only when a later emit or tick runs after
 * its window ends. cleanup drops every map entry for an entity.
 */
package cn.velvatec.npc.ai.navigation.core

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.ai.navigation.following.PathTraversalEvent
import cn.velvatec.npc.ai.navigation.provider.SkillAvailabilityProvider
import cn.velvatec.npc.util.time.GameClock
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * 路径事件总线 — 寻路系统内部事件通道
 *
 * 事件按实体隔离，支持事件抑制（同一实体短时间内只发一次 stuck/gap 事件）
 *
 * 事件类型：
 * - Planned: 新路线生成
 * - Replan: 触发重算（节流，短时间多次触发时聚合）
 * - Stuck: 被判定长时间没有进展
 * - GapDetected: 走路时探测到缺口
 * - Completed/Failed/Cancelled: 任务收束事件
 * - TraversalRequest/Result: 技能可用性查询和结果反馈
 * - PathSmoothed: 路径平滑完成
 */
object PathEventBus {

    /**
     * 路径事件 — 密封类，穷举所有可能事件
     */
    sealed class PathEvent(val entityId: UUID) {
        class Planned(entityId: UUID, val path: Path) : PathEvent(entityId)
        class Replan(entityId: UUID, val reason: String, val prevPath: Path?) : PathEvent(entityId)
        class Stuck(entityId: UUID, val pos: Vec3, val duration: Long) : PathEvent(entityId)
        class GapDetected(entityId: UUID, val info: GapInfo) : PathEvent(entityId)
        class Completed(entityId: UUID, val path: Path?) : PathEvent(entityId)
        class Failed(entityId: UUID, val reason: String) : PathEvent(entityId)
        class Cancelled(entityId: UUID) : PathEvent(entityId)
        class TraversalRequest(entityId: UUID, val edgeTag: Path.EdgeTag, val from: BlockPos, val to: BlockPos?, val safetyCheck: PathTraversalEvent.SafetyCheck) : PathEvent(entityId)
        class TraversalResult(entityId: UUID, val edgeTag: Path.EdgeTag, val decision: SkillAvailabilityProvider.Decision, val executed: Boolean) : PathEvent(entityId)
        class PathSmoothed(entityId: UUID, val originalNodes: List<Path.PathNode>, val smoothedNodes: List<Path.PathNode>, val anchorIndices: List<Int>) : PathEvent(entityId)
    }

    /**
     * 缺口信息 — 包含缺口的位置和类型
     */
    data class GapInfo(
        val pos: Vec3,
        val distance: Float,
        val height: Float,
        val type: Path.EdgeTag
    )

    /**
     * once marks a subscription that dispatch removes after its handler returns normally; token is
     * what off(token) matches on.
     */
    private data class Subscription(
        val token: UUID,
        val eventName: String,
        val once: Boolean,
        val handler: (PathEvent) -> Unit
    )

    // ==================== 状态存储 ====================

    /** 事件订阅者映射：entityId → 订阅列表 */
    private val handlers = ConcurrentHashMap<UUID, MutableList<Subscription>>()

    /** 事件抑制：同一实体的 gap/stuck 事件在冷却期内只触发一次 */
    private val lastGapTrigger = ConcurrentHashMap<UUID, Long>()
    /**
     * Kept apart from lastGapTrigger so the gap and stuck cooldowns run independently for the same
     * entity.
     */
    private val lastStuckTrigger = ConcurrentHashMap<UUID, Long>()

    /** Replan 聚合：短时间多次 replan 请求只发一次最终事件 */
    private data class ReplanAggregator(
        var reasons: MutableList<String> = mutableListOf(),
        var prevPath: Path? = null,
        var scheduledAt: Long = 0
    )

    /**
     * An entry here means a replan is pending for that entity; flushReplan removes it when the
     * merged event goes out.
     */
    private val replanWindow = ConcurrentHashMap<UUID, ReplanAggregator>()

    // ==================== 配置常数 ====================

    /** gap/stuck 事件触发间隔（毫秒） */
    private const val GAP_COOLDOWN_MS = 500L
    /**
     * Example: stuck emitted at 1000 passes, at 1900 is dropped (900 < 1000), at 2000 passes
     * again.
     */
    private const val STUCK_COOLDOWN_MS = 1000L

    /** replan 聚合窗口（毫秒） */
    private const val REPLAN_WINDOW_MS = 250L

    // ==================== 订阅管理 ====================

    /** 订阅特定事件类型，返回 token 用于取消订阅 */
    fun on(entity: Entity, eventName: String, handler: (PathEvent) -> Unit): UUID {
        val token = UUID.randomUUID()
        val sub = Subscription(
            token = token,
            eventName = eventName,
            once = false,
            handler = handler
        )
        // The list for an entity is created on first subscription, keyed by the entity's UUID.
        handlers.computeIfAbsent(entity.uuid) { mutableListOf() }.add(sub)
        return token
    }

    /** 订阅一次性事件（触发后自动取消） */
    fun once(entity: Entity, eventName: String, handler: (PathEvent) -> Unit): UUID {
        val token = UUID.randomUUID()
        val sub = Subscription(
            token = token,
            eventName = eventName,
            once = true,
            handler = handler
        )
        handlers.computeIfAbsent(entity.uuid) { mutableListOf() }.add(sub)
        return token
    }

    /** 取消订阅（按事件类型） */
    fun off(entity: Entity, eventName: String) {
        val list = handlers[entity.uuid] ?: return
        list.removeIf { it.eventName == eventName }
        // Empty lists are removed so the map holds no dead entities and dispatch can return early
        // on a missing key.
        if (list.isEmpty()) {
            handlers.remove(entity.uuid)
        }
    }

    /** 取消特定 token 的订阅 */
    fun off(token: UUID): Boolean {
        var removed = false
        // A token does not record its entity, so every entity's list is scanned; returns true if
        // any list held it.
        for ((entityId, list) in handlers) {
            if (list.removeIf { it.token == token }) {
                removed = true
                if (list.isEmpty()) handlers.remove(entityId)
            }
        }
        return removed
    }

    /** 清理实体所有订阅（实体移除时调用） */
    fun cleanup(entityId: UUID) {
        // Any pending replan is discarded here without being dispatched.
        handlers.remove(entityId)
        lastGapTrigger.remove(entityId)
        lastStuckTrigger.remove(entityId)
        replanWindow.remove(entityId)
    }

    // ==================== 事件发射 ====================

    /**
     * 发射路径事件
     *
     * 内部逻辑：
     * - GapDetected/Stuck 有冷却期限制（防止同一问题短时间内反复触发）
     * - Replan 会做聚合（短时间内多次 replan 合并为一次）
     * - 其他事件正常触发
     */
    fun emit(event: PathEvent) {
        val entityId = event.entityId
        val now = GameClock.nowMs()

        // 先刷新过期的 replan 聚合窗口
        flushExpired(now)

        when (event) {
            is PathEvent.GapDetected -> {
                // With no earlier trigger this defaults to 0, so an entity's first gap event
                // passes unless the clock itself reads under 500.
                val lastNs = lastGapTrigger[entityId] ?: 0L
                if (now - lastNs < GAP_COOLDOWN_MS) return  // 冷却中，跳过
                // The timestamp moves only when an event passes, so dropped events do not extend
                // the cooldown: gap at 1000 passes, 1300 is dropped, 1500 passes.
                lastGapTrigger[entityId] = now
            }
            is PathEvent.Stuck -> {
                val lastNs = lastStuckTrigger[entityId] ?: 0L
                if (now - lastNs < STUCK_COOLDOWN_MS) return  // 冷却中，跳过
                lastStuckTrigger[entityId] = now
            }
            is PathEvent.Replan -> {
                // replan 聚合：短时间内多次 replan 的原因合并到一次事件
                val agg = replanWindow.computeIfAbsent(entityId) {
                    // The first replan opens the window. Example: "blocked" at 1000 sets
                    // scheduledAt 1250, and "gap" at 1100 is appended. The next emit or tick at
                    // 1250 or later dispatches one Replan whose reason is "blocked; gap".
                    ReplanAggregator(prevPath = event.prevPath, scheduledAt = now + REPLAN_WINDOW_MS)
                }
                agg.reasons.add(event.reason)
                // A null prevPath keeps the earlier one; a non-null value replaces it, so the
                // newest known path is carried.
                agg.prevPath = event.prevPath ?: agg.prevPath
                // 聚合窗口未到期，暂存（等 flushExpired 或 tick 来刷新）
                if (now < agg.scheduledAt) return
                // 到期了，发一次聚合后的 replan
                flushReplan(entityId, agg)
                return  // flushReplan 已发事件
            }
            else -> {}
        }

        dispatch(event)
    }

    // ==================== 内部方法 ====================

    /** 刷新所有过期的 replan 聚合窗口 */
    private fun flushExpired(now: Long) {
        // ConcurrentHashMap iteration tolerates the removals flushReplan makes while the loop is
        // running.
        for ((entityId, agg) in replanWindow) {
            if (now >= agg.scheduledAt) {
                flushReplan(entityId, agg)
            }
        }
    }

    /** 发射聚合后的 replan 事件 */
    private fun flushReplan(entityId: UUID, agg: ReplanAggregator) {
        // Nothing is dispatched for an aggregator with no reasons.
        if (agg.reasons.isEmpty()) return
        val mergedReason = agg.reasons.joinToString("; ")
        val mergedEvent = PathEvent.Replan(entityId, mergedReason, agg.prevPath)
        // The entry is removed before dispatch, so a handler that emits a new Replan opens a fresh
        // window instead of appending to the one being delivered.
        replanWindow.remove(entityId)
        dispatch(mergedEvent)
    }

    /** 分发事件给所有订阅者 */
    private fun dispatch(event: PathEvent) {
        // These strings are the names on/once/off callers must use; the when is exhaustive over
        // the sealed class, so each new subclass needs a name here.
        val eventType = when (event) {
            is PathEvent.Planned -> "planned"
            is PathEvent.Replan -> "replan"
            is PathEvent.Stuck -> "stuck"
            is PathEvent.GapDetected -> "gap"
            is PathEvent.Completed -> "completed"
            is PathEvent.Failed -> "failed"
            is PathEvent.Cancelled -> "cancelled"
            is PathEvent.TraversalRequest -> "traversal_request"
            is PathEvent.TraversalResult -> "traversal_result"
            is PathEvent.PathSmoothed -> "smoothed"
        }

        val list = handlers[event.entityId] ?: return
        val toRemove = mutableListOf<UUID>()

        // The loop runs over a copy, so handlers may subscribe or unsubscribe during dispatch
        // without disturbing it.
        for (sub in list.toList()) {
            // "*" subscribes to every event type.
            if (sub.eventName == eventType || sub.eventName == "*") {
                try {
                    sub.handler(event)
                    // A once subscription whose handler throws is never added here, so it stays
                    // registered.
                    if (sub.once) toRemove.add(sub.token)
                } catch (e: Exception) {
                    // A failing handler is logged and the remaining handlers still run.
                    DbeNpc.LOGGER.warn("PathEventBus handler failed: event={}, entity={}", eventType, event.entityId, e)
                }
            }
        }

        // 清理一次性订阅
        if (toRemove.isNotEmpty()) {
            // One-shot subscriptions are removed by token after the loop, not while iterating.
            list.removeIf { toRemove.contains(it.token) }
            if (list.isEmpty()) handlers.remove(event.entityId)
        }
    }

    /**
     * 轻 tick 更新 — 用于处理 replan 窗口到期
     */
    fun tick() {
        // Only flushes replan windows that have expired; calling this regularly delivers buffered
        // replans when no further events are emitted.
        flushExpired(GameClock.nowMs())
    }
}
