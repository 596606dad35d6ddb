package cn.velvatec.animation.playback.controller

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation_graph.integration.GraphAnimationController
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3

// This file shows one part of the AnimationPlaybackController class. This part covers the sync group
// phase query report and the mesh compensation offset handling with its render snapshots.
// Members declared in other parts that this part uses:
//   internal fun setMeshCompensationOffsetY(value: Double)
//   private fun maybeLogMeshCompPhysicsSample()
//   private fun maybeLogMeshCompRenderRefresh(nowGameTime: Long, previousCurrent: Vec3, liveOffset: Vec3)
//   private fun fmt(value: Double): String
//   private class SyncGroupRuntimeState
//   val lastLeader: AnimationPlaybackInstance?
//   val lastSyncMode: AnimationSyncGroupLogic.SyncMode?
//   val lastValidMarkers: Set<String>?
//   val lastMarkerPosition: AnimationSyncMarkerPosition?
//   val lastReasonCode: String?
class AnimationPlaybackController(private val animatable: AnimationAnimatable<*>) {
    companion object {
        private const val MESH_COMP_ZERO_SNAP_EPSILON = 0.0001
        private const val VISIBLE_MESH_FOLLOW_ACTIVE_TIMEOUT_TICKS = 3L
        private const val VISIBLE_MESH_WORLD_HOLD_EPSILON_SQR = 1.0E-12
    }

    /** 多轨根运动聚合出的网格位移偏移（作为网格局部平移输入）。 */
    @Volatile
    private var meshTranslationOffset: Vec3 = Vec3.ZERO
    /** 网格补偿激活状态（由逐骨骼解算链路写入）。 */
    @Volatile
    private var meshCompensationActive = false
    /** 回落阶段保持 pivot 压制的剩余 tick。 */
    @Volatile
    private var meshCompensationHoldTicks = 0
    /** 当前激活补偿使用的上限偏移（便于查询与调试）。 */
    @Volatile
    private var meshCompensationMaxOffset = 0.0
    /** 当前补偿目标偏移（已裁剪后的目标高度）。 */
    @Volatile
    private var meshCompensationTargetOffsetY = 0.0
    /** Y 轴补偿当前位置（弹簧积分输出）。 */
    @Volatile
    private var meshCompensationOffsetY = 0.0
    /** Y 轴补偿速度（弹簧积分速度状态量）。 */
    internal var meshCompensationOffsetVelY = 0.0
    /** 当前回正轮次总时长（秒）。 */
    internal var meshCompensationRestoreDurationSec = 0.0
    /** 当前回正轮次已推进时长（秒）。 */
    internal var meshCompensationRestoreElapsedSec = 0.0
    /** 当前回正轮次起点偏移（用于时间油门回放）。 */
    internal var meshCompensationRestoreStartOffsetY = 0.0
    /** 上一 tick 的网格位移偏移快照（用于渲染插值）。 */
    @Volatile
    private var meshTranslationOffsetPrev: Vec3 = Vec3.ZERO
    /** 当前渲染使用的网格位移偏移快照（tick 快照，不直接随连续 offset 写入）。 */
    @Volatile
    private var meshTranslationOffsetRenderCurrent: Vec3 = Vec3.ZERO
    /** 渲染快照最近一次刷新 tick。 */
    @Volatile
    private var meshTranslationOffsetPrevGameTick = Long.MIN_VALUE
    /** 上一 tick 的网格世界坐标快照（用于渲染插值）。 */
    @Volatile
    private var visibleMeshWorldPositionPrev: Vec3 = Vec3.ZERO
    /** 当前渲染使用的网格世界坐标快照（tick 快照，不直接随连续位置写入）。 */
    @Volatile
    private var visibleMeshWorldPositionRenderCurrent: Vec3 = Vec3.ZERO
    /** 网格世界坐标快照最近一次刷新 tick。 */
    @Volatile
    private var visibleMeshWorldPositionPrevGameTick = Long.MIN_VALUE
    /**
     * 最近一次“当前链路可参与跟随”时间戳（游戏 tick）。
     *
     * @apiNote
     * - 用于覆盖 detached -> attached 过渡瞬间（整根控制条暂时消失但回正插值仍未结束）；
     * - 该窗口必须很短（见 [VISIBLE_MESH_FOLLOW_ACTIVE_TIMEOUT_TICKS]），避免非活跃状态长期卡住玩家。
     */
    @Volatile
    private var visibleMeshWorldPositionLastActiveGameTick = Long.MIN_VALUE

    /** 各同步组的运行时状态（按组名索引）。 */
    private val syncGroupStates = mutableMapOf<String, SyncGroupRuntimeState>()
    /** 外部共享同步组实例池。 */
    private val externalSyncGroupInstances = mutableSetOf<AnimationPlaybackInstance>()

    /** 同步组参与权重阈值。 */
    private val syncGroupWeightThreshold = 0.0f

    /**
     * 输出指定采样组的相位查询诊断信息。
     *
     * @apiNote 报告可说明是组名不匹配、同步方式不匹配、权重过滤还是状态过滤导致查询失败。
     */
    internal fun describeSyncGroupPhaseQuery(groupName: String): String {
        // The group name is trimmed before matching. A blank name short-circuits with a fixed
        // report instead of running the filters.
        val normalizedGroup = groupName.trim()
        if (normalizedGroup.isEmpty()) {
            return "queryGroup= reason=blank_group external=0"
        }

        // Only external shared instances are inspected. The set copy drops duplicates before
        // counting.
        val all = buildSet {
            addAll(externalSyncGroupInstances)
        }.toList()

        val groupMatched = all.filter { inst -> inst.syncGroupName == normalizedGroup }
        val methodMatched = groupMatched.filter { inst ->
            inst.syncMethod == AnimationPlaybackInstance.SyncMethod.SYNC_GROUP
        }
        // The threshold is 0, so a strictly positive weight is needed. A weight of exactly 0 is
        // filtered out.
        val weightMatched = methodMatched.filter { inst -> inst.currentWeight > syncGroupWeightThreshold }
        val stateMatched = weightMatched.filter { inst ->
            inst.state == AnimationPlaybackState.ENTER ||
                inst.state == AnimationPlaybackState.WORK
        }

        // The reason names the first filter stage that emptied the list. If every stage kept some
        // instance, the query failed for a reason outside these filters.
        val reason = when {
            all.isEmpty() -> "no_external_instances"
            groupMatched.isEmpty() -> "no_group_match"
            methodMatched.isEmpty() -> "no_sync_group_method"
            weightMatched.isEmpty() -> "all_weight_below_threshold"
            stateMatched.isEmpty() -> "state_not_active"
            else -> "phase_query_failed_after_filters"
        }

        // Counts are sorted by group name so the report is stable between calls. An empty pool
        // prints "none".
        val groupStats = all
            .groupingBy { inst -> inst.syncGroupName }
            .eachCount()
            .entries
            .sortedBy { entry -> entry.key }
            .joinToString("|") { entry -> "${entry.key}:${entry.value}" }
            .ifBlank { "none" }

        // Runtime fields come from the last recorded state for this group. They show "null"/"none"
        // when the group never ran.
        val state = syncGroupStates[normalizedGroup]
        val markerPosition = state?.lastMarkerPosition

        // 同组实例优先，其次按权重从高到低
        val samples = all
            .asSequence()
            .sortedWith(
                compareByDescending<AnimationPlaybackInstance> { inst ->
                    inst.syncGroupName == normalizedGroup
                }
                    .thenByDescending { inst -> inst.currentWeight }
                    .thenBy { inst -> inst.syncGroupName }
            )
            .take(8)
            .joinToString("|") { inst ->
                "method=${inst.syncMethod},group=${inst.syncGroupName},state=${inst.state},weight=${fmt(inst.currentWeight.toDouble())}"
            }
            .ifBlank { "none" }

        return "queryGroup=$normalizedGroup reason=$reason external=${all.size} " +
            "groups=$groupStats groupMatches=${groupMatched.size} methodMatches=${methodMatched.size} " +
            "weightMatches=${weightMatched.size} activeMatches=${stateMatched.size} " +
            "threshold=${fmt(syncGroupWeightThreshold.toDouble())} " +
            "runtimeLeader=${state?.lastLeader?.animIndex?.name ?: "null"} " +
            "runtimeMode=${state?.lastSyncMode?.name ?: "null"} " +
            "runtimeReason=${state?.lastReasonCode ?: "null"} " +
            "runtimeValidMarkers=${state?.lastValidMarkers?.sorted()?.joinToString("+") ?: "none"} " +
            "runtimeMarkerPrev=${markerPosition?.previousMarkerName ?: "null"} " +
            "runtimeMarkerNext=${markerPosition?.nextMarkerName ?: "null"} " +
            "runtimeMarkerValid=${markerPosition?.isValid ?: false} " +
            "samples=$samples"
    }

    /**
     * 动画播放总速度指定的变化时间<br>
     * 从0开始逐渐变化至指定值
     */
    var speedChangeTime: Int = 0
        private set

    /**
     * 动画播放的总速度
     */
    var overallSpeed : Float = 1.0f
        private set

    /** 主控制器播放模式。 */
    var mode: AnimationPlaybackMode
        private set

    var graphAnimationController: GraphAnimationController? = null
        private set

    fun isPlayingAnim(): Boolean =
        graphAnimationController?.graphInstance != null

    fun isCustomPoseActive(): Boolean =
        graphAnimationController?.graphInstance != null

    /**
     * Keeps a per-tick pair (prev, render-current) so rendering can interpolate between two
     * whole-tick values. A first call or a gap of more than one tick resets both to the live
     * offset, so interpolation never spans a jump.
     */
    private fun captureMeshTranslationRenderSnapshot(nowGameTime: Long, forceSameTickRefresh: Boolean = false) {
        val liveOffset = meshTranslationOffset
        // A repeat call in the same tick only refreshes render-current, and only when refreshes
        // are not frozen or the caller forces one. Prev and the tick stamp stay put, so
        // interpolation keeps its start point.
        if (nowGameTime == meshTranslationOffsetPrevGameTick) {
            if (forceSameTickRefresh || !shouldFreezeMeshCompRenderRefreshWithinTick()) {
                val dx = liveOffset.x - meshTranslationOffsetRenderCurrent.x
                val dy = liveOffset.y - meshTranslationOffsetRenderCurrent.y
                val dz = liveOffset.z - meshTranslationOffsetRenderCurrent.z
                // A squared distance of 1e-12, about 1e-6 per axis, filters float noise, so the
                // refresh log only records real moves.
                if (dx * dx + dy * dy + dz * dz > 1.0e-12) {
                    maybeLogMeshCompRenderRefresh(nowGameTime, meshTranslationOffsetRenderCurrent, liveOffset)
                    meshTranslationOffsetRenderCurrent = liveOffset
                }
            }
            // 同一 tick 重复调用：不推进 prev 快照与 tick 记录。
            return
        }

        // Long.MIN_VALUE marks "never captured". A gap above 1 tick, such as the last capture at
        // tick 100 and now 103, means the stored prev is stale, so prev and current both take the
        // live value and no interpolation is done.
        if (
            meshTranslationOffsetPrevGameTick == Long.MIN_VALUE ||
            nowGameTime - meshTranslationOffsetPrevGameTick > 1L
        ) {
            meshTranslationOffsetPrev = liveOffset
            meshTranslationOffsetRenderCurrent = liveOffset
        } else {
            // 在 tick 边界推进 render-current，让渲染链路只看到“整 tick 更新一次”的补偿位移。
            meshTranslationOffsetPrev = meshTranslationOffsetRenderCurrent
            meshTranslationOffsetRenderCurrent = liveOffset
        }
        meshTranslationOffsetPrevGameTick = nowGameTime
    }

    /**
     * Returns null when the animatable is not an Entity. The capture then does nothing and keeps
     * its old snapshots.
     */
    private fun resolveLiveVisibleMeshWorldPosition(): Vec3? {
        val host = animatable.animatable as? Entity ?: return null
        return host.position().add(meshTranslationOffset)
    }

    /**
     * Same snapshot rules as the mesh offset capture, but in world space: entity position plus the
     * live mesh translation offset.
     */
    private fun captureVisibleMeshWorldPositionRenderSnapshot(
        nowGameTime: Long,
        forceSameTickRefresh: Boolean = false
    ) {
        val livePosition = resolveLiveVisibleMeshWorldPosition() ?: return
        // Stamps the last active tick before the same-tick check, so repeat calls within a tick
        // still keep the follow window current.
        if (isMeshCompensationIkRestrictionActive()) {
            visibleMeshWorldPositionLastActiveGameTick = nowGameTime
        }

        if (nowGameTime == visibleMeshWorldPositionPrevGameTick) {
            if (forceSameTickRefresh || !shouldFreezeMeshCompRenderRefreshWithinTick()) {
                if (livePosition.distanceToSqr(visibleMeshWorldPositionRenderCurrent) > VISIBLE_MESH_WORLD_HOLD_EPSILON_SQR) {
                    visibleMeshWorldPositionRenderCurrent = livePosition
                }
            }
            return
        }

        if (
            visibleMeshWorldPositionPrevGameTick == Long.MIN_VALUE ||
            nowGameTime - visibleMeshWorldPositionPrevGameTick > 1L
        ) {
            visibleMeshWorldPositionPrev = livePosition
            visibleMeshWorldPositionRenderCurrent = livePosition
        } else {
            visibleMeshWorldPositionPrev = visibleMeshWorldPositionRenderCurrent
            visibleMeshWorldPositionRenderCurrent = livePosition
        }
        visibleMeshWorldPositionPrevGameTick = nowGameTime
    }

    /**
     * 判定“是否应采样 detached 下的网格世界坐标快照”。
     *
     * @apiNote
     * 该函数不直接依赖 detached 时钟，由动画 IK 限制条件、残留网格位移与最近活跃时间驱动。
     */
    private fun shouldUseVisibleMeshWorldPositionSample(nowGameTime: Long): Boolean {
        if (isMeshCompensationIkRestrictionActive()) {
            visibleMeshWorldPositionLastActiveGameTick = nowGameTime
            return true
        }
        if (meshTranslationOffsetPrev.lengthSqr() > VISIBLE_MESH_WORLD_HOLD_EPSILON_SQR) {
            return true
        }
        if (meshTranslationOffsetRenderCurrent.lengthSqr() > VISIBLE_MESH_WORLD_HOLD_EPSILON_SQR) {
            return true
        }

        val lastActive = visibleMeshWorldPositionLastActiveGameTick
        if (lastActive != Long.MIN_VALUE) {
            val gapTicks = nowGameTime - lastActive
            // With a timeout of 3, gaps of 0, 1 and 2 ticks pass. A negative gap, where the stamp
            // is ahead of nowGameTime, never passes.
            if (gapTicks in 0..<VISIBLE_MESH_FOLLOW_ACTIVE_TIMEOUT_TICKS) {
                return true
            }
        }
        return false
    }

    /**
     * 判定“是否处在动画 IK 限制中”。
     *
     * @apiNote
     * 该函数是 detached 纯跟随语义收口入口：任何阶段出现非稳态补偿都必须返回 `true`，
     * 不依赖 detached 时钟或是否启用相机解耦来定义 IK 行为。
     */
    internal fun isMeshCompensationIkRestrictionActive(): Boolean {
        if (meshCompensationActive) {
            return true
        }
        if (meshCompensationHoldTicks > 0) {
            return true
        }
        if (kotlin.math.abs(meshCompensationOffsetY) > MESH_COMP_ZERO_SNAP_EPSILON) {
            return true
        }
        if (kotlin.math.abs(meshTranslationOffset.y) > MESH_COMP_ZERO_SNAP_EPSILON) {
            return true
        }
        return false
    }

    /**
     * 供渲染层判定“是否抑制主相机对网格位移 Y 的跟随”。
     *
     * @apiNote
     * 该入口只看 IK 限制状态，不看 detached/camera 开关；
     * 实际世界坐标重采样由 [shouldUseVisibleMeshWorldPositionSample] 在渲染路径统一决策。
     */
    fun shouldSuppressMeshTranslationOffsetYForDetachedCamera(): Boolean =
        isMeshCompensationIkRestrictionActive()

    /**
     * While restricted, same-tick refreshes are frozen, so compensation shows up in render only
     * once per tick unless a caller forces it.
     */
    private fun shouldFreezeMeshCompRenderRefreshWithinTick(): Boolean =
        isMeshCompensationIkRestrictionActive()

    /**
     * 在 IK 限制阶段，允许“目标偏移比当前更深”的下潜主导目标在同 tick 追平；
     * 但回落（目标更浅）仍由常规积分推进，不会被瞬间 snap 上去。
     */
    internal fun catchUpActiveMeshCompensationDownPressToTarget() {
        if (!meshCompensationActive) {
            return
        }
        val maxOffset = meshCompensationMaxOffset
            .takeIf { it.isFinite() }
            ?.coerceAtLeast(0.0) ?: return
        val targetOffset = meshCompensationTargetOffsetY
            .takeIf { it.isFinite() }
            ?.coerceIn(-maxOffset, 0.0) ?: return
        // Only a deeper target (more negative by more than 1e-6) snaps current to it, with
        // velocity zeroed. A shallower target is left to the spring, so rising back is never
        // instant.
        if (targetOffset < meshCompensationOffsetY - 1e-6) {
            setMeshCompensationOffsetY(targetOffset)
            meshCompensationOffsetVelY = 0.0
            maybeLogMeshCompPhysicsSample()
        }
    }

    /**
     * Unlike the down-press catch-up, this snaps current to the clamped target in either
     * direction.
     */
    internal fun syncActiveMeshCompensationCurrentToTarget() {
        if (!meshCompensationActive) {
            return
        }
        val maxOffset = meshCompensationMaxOffset.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: return
        val targetOffset = meshCompensationTargetOffsetY
            .takeIf { it.isFinite() }
            ?.coerceIn(-maxOffset, 0.0)
            ?: return
        if (kotlin.math.abs(targetOffset - meshCompensationOffsetY) <= 1e-6) {
            return
        }
        // A target within 0.0001 of zero is written as exactly 0.0, so the IK restriction check
        // sees it as settled.
        setMeshCompensationOffsetY(if (kotlin.math.abs(targetOffset) <= MESH_COMP_ZERO_SNAP_EPSILON) 0.0 else targetOffset)
        meshCompensationOffsetVelY = 0.0
        maybeLogMeshCompPhysicsSample()
    }

    /**
     * 按实际下落距离对“回落中的补偿”进行推进。
     * - afterOffsetY 用于渲染推挤
     * - afterTargetOffsetY 才是下一 tick 的物理 hold 目标
     */
    internal fun restoreActiveMeshCompensationByActualDrop(
        actualDropY: Double
    ): MeshCompensationActualDropRestoreResult {
        val plan = resolveMeshCompensationActualDropRestore(
            currentOffsetY = meshCompensationOffsetY,
            currentTargetOffsetY = meshCompensationTargetOffsetY,
            actualDropY = actualDropY,
            maxOffsetY = meshCompensationMaxOffset
        )
        if (!plan.changed) {
            return plan
        }
        setMeshCompensationOffsetY(plan.afterOffsetY)
        meshCompensationTargetOffsetY = plan.afterTargetOffsetY
        meshCompensationOffsetVelY = 0.0
        // The restore round state is cleared only when the offset lands on exactly 0.0. A partial
        // restore keeps its duration, elapsed time and start offset for the next tick.
        if (plan.afterOffsetY == 0.0) {
            meshCompensationRestoreDurationSec = 0.0
            meshCompensationRestoreElapsedSec = 0.0
            meshCompensationRestoreStartOffsetY = 0.0
        }
        maybeLogMeshCompPhysicsSample()
        return plan
    }
}
