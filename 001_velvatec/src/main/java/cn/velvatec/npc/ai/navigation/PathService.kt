/*
 * Serves as the single server-side entry point for NPC pathing. Each call creates a request
 * record, then either plans at once or queues a sliced search in the scheduler, and any path found
 * is handed to PathFollowOrchestrator to follow. An entity has at most one active request in
 * activeRequestByEntity, and creating a new one cancels the previous one as superseded.
 * requestStates holds each request's lifecycle, and every change after creation goes through
 * markRequestStatus, which also clears the active mapping on a terminal status. tickAsyncSearches
 * must be called once per tick to advance searches, replan tracked targets and purge old terminal
 * records.
 */
package cn.velvatec.npc.ai.navigation

import cn.velvatec.npc.ai.diagnostics.AiMetrics
import cn.velvatec.npc.ai.diagnostics.AiTrace
import cn.velvatec.npc.ai.navigation.core.NavFilter
import cn.velvatec.npc.ai.navigation.core.Path
import cn.velvatec.npc.ai.navigation.core.PathEventBus
import cn.velvatec.npc.ai.navigation.core.PathRequestHandle
import cn.velvatec.npc.ai.navigation.core.PathRequestSnapshot
import cn.velvatec.npc.ai.navigation.core.PathRequestStatus
import cn.velvatec.npc.ai.navigation.core.PathSmoothingConfig
import cn.velvatec.npc.ai.navigation.following.PathFollowingComponent
import cn.velvatec.npc.ai.navigation.planning.PathPlannerRegistry
import cn.velvatec.npc.ai.navigation.planning.SlicedPathPlanner
import cn.velvatec.npc.ai.navigation.provider.DefaultAutoProvider
import cn.velvatec.npc.ai.navigation.provider.SkillAvailabilityProvider
import cn.velvatec.npc.ai.navigation.request.PathFollowOrchestrator
import cn.velvatec.npc.ai.navigation.request.PathPlanRequest
import cn.velvatec.npc.ai.navigation.request.PathRequestBuilder
import cn.velvatec.npc.ai.navigation.request.PathRequestScheduler
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.Mob
import net.minecraft.world.phys.Vec3
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * 路径系统统一服务入口。
 * 上层只需调用此服务即可完成规划、跟随和请求生命周期管理。
 */
object PathService {

    /**
     * Lifecycle record for one request. Handle and start time are fixed; status, update time and
     * reason are volatile because markRequestStatus rewrites them in place instead of replacing
     * the record.
     */
    private data class RequestState(
        val handle: PathRequestHandle,
        val startedAtMs: Long,
        @Volatile var status: PathRequestStatus,
        @Volatile var updatedAtMs: Long,
        @Volatile var reason: String? = null
    )

    /**
     * The planner that builds sliced search states in submitAsyncInternal is the same instance the
     * scheduler is given, so registered states belong to the planner that advances them.
     */
    private val slicedPlanner = SlicedPathPlanner()
    private val scheduler = PathRequestScheduler(slicedPlanner)
    /**
     * Maps request id to state. Terminal entries stay here after the entity's active mapping is
     * cleared, so getStatus still answers until purgeStaleRequests drops them.
     */
    private val requestStates = ConcurrentHashMap<UUID, RequestState>()
    /**
     * Maps entity UUID to its one non-terminal request id. Entries are removed only through the
     * two-argument remove in markRequestStatus, so an old request never clears a newer one.
     */
    private val activeRequestByEntity = ConcurrentHashMap<UUID, UUID>()

    // Purge 周期（ticks）
    private var purgeTickCounter = 0
    private const val PURGE_INTERVAL_TICKS = 200 // 10秒
    /**
     * Only CANCELLED, FAILED and COMPLETED records older than this are purged. Because purging
     * runs every PURGE_INTERVAL_TICKS calls, a record can outlive the TTL by up to one interval.
     */
    private const val REQUEST_TTL_MS = 60_000L

    /**
     * Keeps the original submission options so tickTrackedTargets can resubmit with identical
     * settings. requestId, lastTargetPos and lastReplanAtMs are overwritten on each replan.
     */
    private data class TrackingRequest(
        val mob: Mob,
        val target: Entity,
        var requestId: UUID,
        var lastTargetPos: Vec3,
        var lastReplanAtMs: Long,
        val moveThreshold: Double,
        val replanIntervalMs: Long,
        val filter: NavFilter?,
        val provider: SkillAvailabilityProvider?,
        val smoothingConfig: PathSmoothingConfig,
        val skipModifiers: Boolean,
        val maxIterationsPerTick: Int,
        val allowPartialPath: Boolean
    )

    /**
     * Keyed by mob UUID, so each mob has at most one tracking entry and a later submitTrackedPath
     * replaces it.
     */
    private val trackingRequests = ConcurrentHashMap<UUID, TrackingRequest>()

    /**
     * 同步规划 + 立即跟随
     */
    fun planAndFollow(
        mob: Mob,
        target: net.minecraft.world.entity.Entity,
        filter: NavFilter? = null,
        provider: SkillAvailabilityProvider? = null,
        smoothingConfig: PathSmoothingConfig = PathSmoothingConfig.DEFAULT,
        skipModifiers: Boolean = false,
        allowPartialPath: Boolean = true
    ): Path? {
        /**
         * On the client no request record is created at all.
         */
        if (mob.level().isClientSide) return null

        val entityId = mob.uuid
        /**
         * createRequest cancels any earlier active request for this mob with no event and
         * registers the new one as PLANNING before planning starts.
         */
        val handle = createRequest(entityId)
        val prepared = PathRequestBuilder.prepare(
            PathPlanRequest(
                mob = mob,
                targetPos = target.blockPosition(),
                filter = filter,
                skipDefaultModifiers = skipModifiers,
                smoothingConfig = smoothingConfig,
                allowPartialPath = allowPartialPath
            )
        )
        val planner = PathPlannerRegistry.getDefault()
        /**
         * The whole search runs on the caller's thread within this call, unlike the sliced
         * variants.
         */
        val path = planner.plan(prepared.world, prepared.query)
        if (path == null) {
            // Both the orchestrator and the request record get the same reason. Marking FAILED
            // also frees the entity's active slot.
            PathFollowOrchestrator.onPathFailed(mob, "planner_returned_null")
            markRequestStatus(handle.requestId, PathRequestStatus.FAILED, "planner_returned_null")
            return null
        }

        PathFollowOrchestrator.onPathPlanned(
            mob = mob,
            path = path,
            agent = prepared.agent,
            filter = prepared.filter,
            provider = provider ?: DefaultAutoProvider(),
            smoothingConfig = smoothingConfig
        )
        /**
         * The request stays FOLLOWING until something calls markCompletedByEntityId,
         * markFailedByEntityId, cancel or stop.
         */
        markRequestStatus(handle.requestId, PathRequestStatus.FOLLOWING, null)
        return path
    }

    /**
     * 同步规划到坐标 + 立即跟随
     */
    fun planAndFollowTo(
        mob: Mob,
        x: Double,
        y: Double,
        z: Double,
        filter: NavFilter? = null,
        provider: SkillAvailabilityProvider? = null,
        smoothingConfig: PathSmoothingConfig = PathSmoothingConfig.DEFAULT,
        skipModifiers: Boolean = false,
        allowPartialPath: Boolean = true
    ): Path? {
        if (mob.level().isClientSide) return null

        val entityId = mob.uuid
        val handle = createRequest(entityId)
        // BlockPos.containing floors each coordinate, so (3.7, 64.0, -0.2) targets block (3, 64,
        // -1). The rest matches planAndFollow.
        val prepared = PathRequestBuilder.prepare(
            PathPlanRequest(
                mob = mob,
                targetPos = BlockPos.containing(x, y, z),
                filter = filter,
                skipDefaultModifiers = skipModifiers,
                smoothingConfig = smoothingConfig,
                allowPartialPath = allowPartialPath
            )
        )
        val planner = PathPlannerRegistry.getDefault()
        val path = planner.plan(prepared.world, prepared.query)
        if (path == null) {
            PathFollowOrchestrator.onPathFailed(mob, "planner_returned_null")
            markRequestStatus(handle.requestId, PathRequestStatus.FAILED, "planner_returned_null")
            return null
        }

        PathFollowOrchestrator.onPathPlanned(
            mob = mob,
            path = path,
            agent = prepared.agent,
            filter = prepared.filter,
            provider = provider ?: DefaultAutoProvider(),
            smoothingConfig = smoothingConfig
        )
        markRequestStatus(handle.requestId, PathRequestStatus.FOLLOWING, null)
        return path
    }

    /**
     * 提交异步规划请求（仅入队，不阻塞当前tick）。
     */
    fun submitPath(
        mob: Mob,
        target: Entity,
        filter: NavFilter? = null,
        provider: SkillAvailabilityProvider? = null,
        smoothingConfig: PathSmoothingConfig = PathSmoothingConfig.DEFAULT,
        skipModifiers: Boolean = false,
        maxIterationsPerTick: Int = 64,
        allowPartialPath: Boolean = true
    ): PathRequestHandle? {
        if (mob.level().isClientSide) return null
        // Only the handle is returned; submitAsyncInternal as written always yields a pair, so
        // null comes only from the client-side check.
        return submitAsyncInternal(
            mob = mob,
            target = target.blockPosition(),
            filter = filter,
            provider = provider,
            smoothingConfig = smoothingConfig,
            skipModifiers = skipModifiers,
            maxIterationsPerTick = maxIterationsPerTick,
            allowPartialPath = allowPartialPath
        )?.first
    }

    /**
     * 提交异步路径并启用“目标移动后自动重规划”。
     * - moveThreshold: 目标位移超过该值时触发重规划
     * - replanIntervalMs: 最小重规划间隔，避免频繁抖动
     */
    fun submitTrackedPath(
        mob: Mob,
        target: Entity,
        filter: NavFilter? = null,
        provider: SkillAvailabilityProvider? = null,
        smoothingConfig: PathSmoothingConfig = PathSmoothingConfig.DEFAULT,
        skipModifiers: Boolean = false,
        maxIterationsPerTick: Int = 64,
        allowPartialPath: Boolean = true,
        moveThreshold: Double = 1.5,
        replanIntervalMs: Long = 350L
    ): PathRequestHandle? {
        if (mob.level().isClientSide) return null
        // Submitting supersedes any earlier request for this mob. That cancellation uses the
        // superseded reason, which cancel treats as leaving tracking entries in place.
        val handle = submitPath(
            mob = mob,
            target = target,
            filter = filter,
            provider = provider,
            smoothingConfig = smoothingConfig,
            skipModifiers = skipModifiers,
            maxIterationsPerTick = maxIterationsPerTick,
            allowPartialPath = allowPartialPath
        ) ?: return null
        // Thresholds are clamped, so a moveThreshold of 0.05 becomes 0.2 and an interval of 20 ms
        // becomes 100 ms. lastReplanAtMs starts at now, so the first replan waits at least one
        // full interval.
        trackingRequests[mob.uuid] = TrackingRequest(
            mob = mob,
            target = target,
            requestId = handle.requestId,
            lastTargetPos = target.position(),
            lastReplanAtMs = System.currentTimeMillis(),
            moveThreshold = moveThreshold.coerceAtLeast(0.2),
            replanIntervalMs = replanIntervalMs.coerceAtLeast(100L),
            filter = filter,
            provider = provider,
            smoothingConfig = smoothingConfig,
            skipModifiers = skipModifiers,
            maxIterationsPerTick = maxIterationsPerTick,
            allowPartialPath = allowPartialPath
        )
        // The trace records the values as passed in, before clamping.
        AiTrace.record(
            AiTrace.Domain.PATH,
            "path_target_tracking_enabled",
            mob.uuid,
            handle.requestId,
            mapOf(
                "targetId" to target.uuid,
                "moveThreshold" to moveThreshold,
                "replanIntervalMs" to replanIntervalMs
            )
        )
        return handle
    }

    /**
     * Only target tracking stops; the current search or follow keeps running. Returns true when an
     * entry existed.
     */
    fun stopTrackedPath(entityId: UUID): Boolean {
        return trackingRequests.remove(entityId) != null
    }

    /**
     * 提交异步规划（目标坐标版）。
     */
    fun submitPathTo(
        mob: Mob,
        x: Double,
        y: Double,
        z: Double,
        filter: NavFilter? = null,
        provider: SkillAvailabilityProvider? = null,
        smoothingConfig: PathSmoothingConfig = PathSmoothingConfig.DEFAULT,
        skipModifiers: Boolean = false,
        maxIterationsPerTick: Int = 64,
        allowPartialPath: Boolean = true
    ): PathRequestHandle? {
        // Coordinates are floored to a block the same way as in planAndFollowTo.
        if (mob.level().isClientSide) return null
        return submitAsyncInternal(
            mob = mob,
            target = BlockPos.containing(x, y, z),
            filter = filter,
            provider = provider,
            smoothingConfig = smoothingConfig,
            skipModifiers = skipModifiers,
            maxIterationsPerTick = maxIterationsPerTick,
            allowPartialPath = allowPartialPath
        )?.first
    }

    /**
     * 停止跟随并移除进行中的异步搜索
     */
    fun stop(mob: Mob) {
        // Tracking is removed first so the next tick cannot replan. Marking CANCELLED frees the
        // active slot directly, bypassing cancel, so no Cancelled event is emitted here.
        trackingRequests.remove(mob.uuid)
        activeRequestByEntity[mob.uuid]?.let { markRequestStatus(it, PathRequestStatus.CANCELLED, "stopped") }
        // getOrCreate attaches a follower component even if the mob had none, then stops it.
        PathFollowingComponent.getOrCreate(mob).stop()
        scheduler.remove(mob.uuid)
    }

    /**
     * 按实体ID取消（异步任务 + 正在跟随的请求）
     */
    fun cancelByEntityId(entityId: UUID, emitEvent: Boolean = true): Boolean {
        // Tracking is always dropped, even when nothing else turns out to need cancelling.
        trackingRequests.remove(entityId)

        val activeRequestId = activeRequestByEntity[entityId]
        if (activeRequestId != null) {
            // With an active request, the full request cancellation handles search, follower,
            // status and event.
            return cancel(activeRequestId, reason = "cancelled_by_entity", emitEvent = emitEvent)
        }

        // Without an active request, leftover work is still cleaned up, such as a follower still
        // moving after its request was marked terminal. The result is true if either a search or a
        // follower was stopped.
        val removedAsync = scheduler.remove(entityId) != null
        val stoppedFollower = PathFollowingComponent.stop(entityId)
        val cancelled = removedAsync || stoppedFollower

        if (cancelled && emitEvent) {
            PathEventBus.emit(PathEventBus.PathEvent.Cancelled(entityId))
        }
        return cancelled
    }

    /**
     * 按请求 ID 取消并停止该实体当前有效请求。
     */
    fun cancel(requestId: UUID, reason: String = "cancelled", emitEvent: Boolean = true): Boolean {
        // Unknown or already purged ids return false.
        val state = requestStates[requestId] ?: return false
        val alreadyCancelled = state.status == PathRequestStatus.CANCELLED
        // Terminal requests are left untouched, so cancelling twice is a no-op that returns false.
        if (alreadyCancelled || state.status == PathRequestStatus.FAILED || state.status == PathRequestStatus.COMPLETED) {
            return false
        }

        val entityId = state.handle.entityId
        var hasAction = false

        // The scheduled search is removed only when it belongs to this request, so cancelling an
        // old id never kills a newer search for the same entity.
        val activeSearch = scheduler.get(entityId)
        if (activeSearch?.requestId == requestId) {
            scheduler.remove(entityId)
            hasAction = true
        }

        // The follower is stopped only while this request is still the entity's active one.
        if (activeRequestByEntity[entityId] == requestId) {
            hasAction = PathFollowingComponent.stop(entityId) || hasAction
        }

        val trackedRequest = trackingRequests[entityId]
        // Superseding keeps the tracking entry, because tickTrackedTargets and submitTrackedPath
        // replace the request behind it and then update requestId themselves.
        if (trackedRequest != null && trackedRequest.requestId == requestId && reason != "superseded_by_new_request") {
            trackingRequests.remove(entityId)
        }

        // The default planner's cancel runs for every cancellation that reaches this point,
        // whichever request it belongs to.
        PathPlannerRegistry.getDefault().cancel()
        markRequestStatus(requestId, PathRequestStatus.CANCELLED, reason)
        if (emitEvent) {
            PathEventBus.emit(PathEventBus.PathEvent.Cancelled(entityId))
        }
        // Terminal requests returned earlier, so alreadyCancelled is false here and the result is
        // true even when no search or follower was stopped.
        return hasAction || !alreadyCancelled
    }

    /**
     * 暂停某个请求关联的跟随执行。
     */
    fun pause(requestId: UUID): Boolean {
        // Only PLANNING or FOLLOWING requests that are still the entity's active one qualify. The
        // status changes only when the follower component reports that it actually paused.
        val state = requestStates[requestId] ?: return false
        if (state.status != PathRequestStatus.FOLLOWING && state.status != PathRequestStatus.PLANNING) {
            return false
        }
        val entityId = state.handle.entityId
        if (activeRequestByEntity[entityId] != requestId) {
            return false
        }
        val paused = PathFollowingComponent.pause(entityId)
        if (paused) {
            markRequestStatus(requestId, PathRequestStatus.PAUSED, null)
        }
        return paused
    }

    /**
     * 恢复某个请求关联的跟随执行。
     */
    fun resume(requestId: UUID): Boolean {
        // Only a PAUSED request that is still active can resume, and only a successful follower
        // resume moves it back to FOLLOWING.
        val state = requestStates[requestId] ?: return false
        if (state.status != PathRequestStatus.PAUSED) {
            return false
        }
        val entityId = state.handle.entityId
        if (activeRequestByEntity[entityId] != requestId) {
            return false
        }
        val resumed = PathFollowingComponent.resume(entityId)
        if (resumed) {
            markRequestStatus(requestId, PathRequestStatus.FOLLOWING, null)
        }
        return resumed
    }

    /**
     * 查询请求状态快照。
     */
    fun getStatus(requestId: UUID): PathRequestSnapshot? {
        // Returns a copy, so callers cannot change the stored state. Returns null for unknown or
        // purged ids.
        val state = requestStates[requestId] ?: return null
        return PathRequestSnapshot(
            handle = state.handle,
            status = state.status,
            startedAtMs = state.startedAtMs,
            updatedAtMs = state.updatedAtMs,
            reason = state.reason
        )
    }

    /**
     * 查询实体当前活动请求状态。
     */
    fun getActiveStatus(entityId: UUID): PathRequestSnapshot? {
        // Returns null once the entity's last request reached a terminal status, because that
        // clears the mapping.
        val requestId = activeRequestByEntity[entityId] ?: return null
        return getStatus(requestId)
    }

    /**
     * 查询实体最近请求状态（按更新时间倒序）。
     */
    fun getRecentStatuses(entityId: UUID, limit: Int = 16): List<PathRequestSnapshot> {
        // Scans every stored request, newest update first, including terminal ones not yet purged.
        // A limit of 0 or less is raised to 1.
        return requestStates.values.asSequence()
            .filter { it.handle.entityId == entityId }
            .sortedByDescending { it.updatedAtMs }
            .take(limit.coerceAtLeast(1))
            .map {
                PathRequestSnapshot(
                    handle = it.handle,
                    status = it.status,
                    startedAtMs = it.startedAtMs,
                    updatedAtMs = it.updatedAtMs,
                    reason = it.reason
                )
            }
            .toList()
    }

    /**
     * 将实体当前活动请求标记为 COMPLETED。
     */
    fun markCompletedByEntityId(entityId: UUID) {
        // Does nothing if the entity has no active request. Otherwise the terminal mark frees the
        // slot and records a successful path metric.
        val requestId = activeRequestByEntity[entityId] ?: return
        markRequestStatus(requestId, PathRequestStatus.COMPLETED, null)
    }

    /**
     * 将实体当前活动请求标记为 FAILED。
     */
    fun markFailedByEntityId(entityId: UUID, reason: String) {
        // Same as markCompletedByEntityId, but the metric counts as a failure and the reason is
        // kept on the record.
        val requestId = activeRequestByEntity[entityId] ?: return
        markRequestStatus(requestId, PathRequestStatus.FAILED, reason)
    }

    /**
     * 异步规划 + 跟随（分片搜索，不阻塞tick）
     * 返回SlicedSearchState可用于查询进度
     */
    fun planAndFollowAsync(
        mob: Mob,
        target: net.minecraft.world.entity.Entity,
        filter: NavFilter? = null,
        provider: SkillAvailabilityProvider? = null,
        smoothingConfig: PathSmoothingConfig = PathSmoothingConfig.DEFAULT,
        skipModifiers: Boolean = false,
        maxIterationsPerTick: Int = 64,
        allowPartialPath: Boolean = true
    ): SlicedPathPlanner.SlicedSearchState? {
        // Returns the search state rather than the handle, so the caller gets no request id from
        // this call.
        if (mob.level().isClientSide) return null
        return submitAsyncInternal(
            mob = mob,
            target = target.blockPosition(),
            filter = filter,
            provider = provider,
            smoothingConfig = smoothingConfig,
            skipModifiers = skipModifiers,
            maxIterationsPerTick = maxIterationsPerTick,
            allowPartialPath = allowPartialPath
        )?.second
    }

    /**
     * 异步规划到坐标 + 跟随
     */
    fun planAndFollowToAsync(
        mob: Mob,
        x: Double,
        y: Double,
        z: Double,
        filter: NavFilter? = null,
        provider: SkillAvailabilityProvider? = null,
        smoothingConfig: PathSmoothingConfig = PathSmoothingConfig.DEFAULT,
        skipModifiers: Boolean = false,
        maxIterationsPerTick: Int = 64,
        allowPartialPath: Boolean = true
    ): SlicedPathPlanner.SlicedSearchState? {
        if (mob.level().isClientSide) return null
        return submitAsyncInternal(
            mob = mob,
            target = BlockPos.containing(x, y, z),
            filter = filter,
            provider = provider,
            smoothingConfig = smoothingConfig,
            skipModifiers = skipModifiers,
            maxIterationsPerTick = maxIterationsPerTick,
            allowPartialPath = allowPartialPath
        )?.second
    }

    /**
     * 每tick推进所有进行中的异步搜索
     */
    fun tickAsyncSearches() {
        // The lambda is true when a search's request id is no longer the entity's active request,
        // which lets the scheduler tell superseded or cancelled searches apart.
        scheduler.tick { entityId, requestId -> activeRequestByEntity[entityId] != requestId }
        // Tracked targets are checked after searches advance, within the same tick.
        tickTrackedTargets()
        // 定期清理旧状态
        purgeTickCounter++
        if (purgeTickCounter >= PURGE_INTERVAL_TICKS) {
            // The counter counts calls, not time, so the purge cadence depends on how often this
            // is called.
            purgeTickCounter = 0
            purgeStaleRequests()
        }
    }

    private fun tickTrackedTargets() {
        // Returns early to skip the clock read and the list allocation when nothing is tracked.
        if (trackingRequests.isEmpty()) return
        val now = System.currentTimeMillis()
        val removeIds = mutableListOf<UUID>()
        // submitPath inside this loop cancels only with the superseded reason, which does not
        // remove entries. Removals are collected and applied after the loop.
        for ((entityId, tracking) in trackingRequests) {
            val mob = tracking.mob
            val target = tracking.target
            // Tracking ends when either entity is gone or they are in different levels.
            if (mob.isRemoved || target.isRemoved || mob.level() != target.level()) {
                removeIds += entityId
                continue
            }
            // Tracking ends once its request is no longer active, whether it completed, failed,
            // was cancelled or was replaced by a request made elsewhere.
            if (activeRequestByEntity[entityId] != tracking.requestId) {
                removeIds += entityId
                continue
            }
            // Rate limit: with a 350 ms interval and the last replan at 1000, a tick at 1200 is
            // skipped.
            if (now - tracking.lastReplanAtMs < tracking.replanIntervalMs) continue

            val currentTargetPos = target.position()
            // Distance is measured from the position at the last replan, so small moves add up.
            // With a threshold of 1.5, moving from (0,64,0) to (1,64,1) is about 1.41 and waits,
            // while reaching (2,64,0) gives 2.0 and replans.
            if (currentTargetPos.distanceTo(tracking.lastTargetPos) < tracking.moveThreshold) continue

            val movedDistance = currentTargetPos.distanceTo(tracking.lastTargetPos)
            // The new submission supersedes the tracked request, keeping this entry, and gets the
            // same options as the original.
            val nextHandle = submitPath(
                mob = mob,
                target = target,
                filter = tracking.filter,
                provider = tracking.provider,
                smoothingConfig = tracking.smoothingConfig,
                skipModifiers = tracking.skipModifiers,
                maxIterationsPerTick = tracking.maxIterationsPerTick,
                allowPartialPath = tracking.allowPartialPath
            ) ?: continue

            // requestId must follow the new request, or the active-request check above would drop
            // this entry on the next tick.
            tracking.requestId = nextHandle.requestId
            tracking.lastTargetPos = currentTargetPos
            tracking.lastReplanAtMs = now
            AiTrace.record(
                AiTrace.Domain.PATH,
                "path_target_tracking_replan",
                entityId,
                nextHandle.requestId,
                mapOf(
                    "targetId" to target.uuid,
                    "movedDistance" to movedDistance
                )
            )
        }
        // Applied after iteration so entries are not removed while the loop is walking them.
        for (entityId in removeIds) {
            trackingRequests.remove(entityId)
        }
    }

    /**
     * 不跟随，仅检查是否可规划到目标
     */
    fun canPlanTo(
        mob: Mob,
        x: Double,
        y: Double,
        z: Double,
        filter: NavFilter? = null,
        skipModifiers: Boolean = true
    ): Boolean {
        // Runs a full synchronous plan with no request record and no following. Unlike the other
        // entry points, modifiers are skipped by default.
        if (mob.level().isClientSide) return false
        val prepared = PathRequestBuilder.prepare(
            PathPlanRequest(
                mob = mob,
                targetPos = BlockPos.containing(x, y, z),
                filter = filter,
                skipDefaultModifiers = skipModifiers,
                smoothingConfig = PathSmoothingConfig.DEFAULT,
                allowPartialPath = true
            )
        )
        val planner = PathPlannerRegistry.getDefault()
        return planner.plan(prepared.world, prepared.query) != null
    }

    private fun submitAsyncInternal(
        mob: Mob,
        target: BlockPos,
        filter: NavFilter?,
        provider: SkillAvailabilityProvider?,
        smoothingConfig: PathSmoothingConfig,
        skipModifiers: Boolean,
        maxIterationsPerTick: Int,
        allowPartialPath: Boolean
    ): Pair<PathRequestHandle, SlicedPathPlanner.SlicedSearchState>? {
        val entityId = mob.uuid
        // Creating the request first supersedes the previous one, which removes that request's
        // search only if the ids match.
        val handle = createRequest(entityId)
        // The entity's search is removed unconditionally so the scheduler holds at most one search
        // per entity before the new one is registered.
        scheduler.remove(entityId)
        val prepared = PathRequestBuilder.prepare(
            PathPlanRequest(
                mob = mob,
                targetPos = target,
                filter = filter,
                skipDefaultModifiers = skipModifiers,
                smoothingConfig = smoothingConfig,
                allowPartialPath = allowPartialPath
            )
        )
        val baseQuery = prepared.query

        // The callback checks at call time whether this request is still the entity's active one,
        // because it may have been cancelled or replaced while the search ran across ticks.
        val slicedQuery = SlicedPathPlanner.SlicedPathQuery(
            baseQuery = baseQuery,
            maxIterationsPerTick = maxIterationsPerTick,
            callback = { result ->
                if (activeRequestByEntity[mob.uuid] != handle.requestId) {
                    scheduler.remove(mob.uuid)
                } else {
                    when (result) {
                        is SlicedPathPlanner.SlicedResult.Completed -> {
                            // A finished search starts following, drops the search from the
                            // scheduler and moves the request to FOLLOWING.
                            PathFollowOrchestrator.onPathPlanned(
                                mob = mob,
                                path = result.path,
                                agent = prepared.agent,
                                filter = prepared.filter,
                                provider = provider ?: DefaultAutoProvider(),
                                smoothingConfig = smoothingConfig
                            )
                            scheduler.remove(mob.uuid)
                            markRequestStatus(handle.requestId, PathRequestStatus.FOLLOWING, null)
                        }

                        is SlicedPathPlanner.SlicedResult.Failed -> {
                            // The planner's failure reason goes both to the orchestrator and onto
                            // the request record.
                            PathFollowOrchestrator.onPathFailed(mob, result.reason)
                            scheduler.remove(mob.uuid)
                            markRequestStatus(handle.requestId, PathRequestStatus.FAILED, result.reason)
                        }

                        is SlicedPathPlanner.SlicedResult.InProgress -> {
                            // 继续搜索，下tick继续
                        }
                    }
                }
            }
        )

        // The state is registered together with the request id so that cancel can match a search
        // to its request.
        val state = slicedPlanner.initSliced(slicedQuery, prepared.world)
        scheduler.register(
            entityId = entityId,
            requestId = handle.requestId,
            state = state,
            maxIterationsPerTick = maxIterationsPerTick
        )
        // The submit methods use the handle; the planAndFollow*Async methods use the state.
        return handle to state
    }

    private fun createRequest(entityId: UUID): PathRequestHandle {
        // The previous request is cancelled before the new id is stored. Its terminal mark then
        // removes only the old mapping, and the put below cannot be undone by it.
        val prev = activeRequestByEntity[entityId]
        if (prev != null) {
            cancel(prev, reason = "superseded_by_new_request", emitEvent = false)
        }

        val handle = PathRequestHandle(
            requestId = UUID.randomUUID(),
            entityId = entityId
        )
        val now = System.currentTimeMillis()
        // Every new request starts as PLANNING, with start and update times equal.
        requestStates[handle.requestId] = RequestState(
            handle = handle,
            startedAtMs = now,
            status = PathRequestStatus.PLANNING,
            updatedAtMs = now,
            reason = null
        )
        activeRequestByEntity[entityId] = handle.requestId
        AiTrace.record(
            AiTrace.Domain.PATH,
            "path_request_submitted",
            entityId,
            handle.requestId,
            mapOf("status" to "PLANNING")
        )
        return handle
    }

    private fun markRequestStatus(requestId: UUID, status: PathRequestStatus, reason: String?) {
        // Unknown ids are ignored. No transition rules are checked, so any status overwrites the
        // current one.
        val state = requestStates[requestId] ?: return
        state.status = status
        state.reason = reason
        state.updatedAtMs = System.currentTimeMillis()
        val entityId = state.handle.entityId
        AiTrace.record(
            AiTrace.Domain.PATH,
            "path_request_status",
            entityId,
            requestId,
            mapOf(
                "status" to status.name,
                "reason" to reason
            )
        )

        if (status == PathRequestStatus.CANCELLED || status == PathRequestStatus.FAILED || status == PathRequestStatus.COMPLETED) {
            // The two-argument remove clears the slot only if it still maps to this request, so a
            // late failure of an old request leaves a newer one active.
            activeRequestByEntity.remove(state.handle.entityId, requestId)
            // A request started at 1000 and ended at 1450 records 450 ms. A clock step backwards
            // is floored to 0.
            val duration = (state.updatedAtMs - state.startedAtMs).coerceAtLeast(0L)
            AiMetrics.recordPath(duration, status == PathRequestStatus.COMPLETED)
        }
    }

    private fun purgeStaleRequests() {
        val now = System.currentTimeMillis()
        // Kotlin's Map.filter builds a new map, so removals below happen after the scan rather
        // than during it. With a TTL of 60000, a record updated at 0 is removed at 60001 but kept
        // at exactly 60000. Non-terminal records are never purged.
        val removeIds = requestStates.filter { (_, state) ->
            val terminal = state.status == PathRequestStatus.CANCELLED ||
                state.status == PathRequestStatus.FAILED ||
                state.status == PathRequestStatus.COMPLETED
            terminal && (now - state.updatedAtMs) > REQUEST_TTL_MS
        }.keys
        removeIds.forEach { requestStates.remove(it) }
    }
}
