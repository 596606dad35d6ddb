package cn.velvatec.animation.playback.controller

import cn.velvatec.animation.AnimationAnimatable
import net.minecraft.util.Mth
import net.minecraft.world.phys.Vec3
import java.util.concurrent.ConcurrentHashMap

class AnimationPlaybackController(
    private val animatable: AnimationAnimatable<*>,
) {

    @Volatile
    var meshTranslationOffset: Vec3 = Vec3.ZERO
        internal set

    internal var meshCompensationOffsetVelY: Double = 0.0
    internal var meshCompensationActiveElapsedSec: Double = 0.0
    internal var meshCompensationWasActiveLastTick: Boolean = false
    internal var meshCompensationRestoreDurationSec: Double = 0.0
    internal var meshCompensationRestoreElapsedSec: Double = 0.0
    internal var meshCompensationRestoreStartOffsetY: Double = 0.0
    @Volatile
    internal var meshCompensationAuthoritativeLock: Boolean = false
    @Volatile
    internal var meshCompensationRestoreMode: MeshCompensationRestoreMode = MeshCompensationRestoreMode.LINEAR_TO_ZERO
    internal var meshCompensationLastRestoreMode: MeshCompensationRestoreMode = MeshCompensationRestoreMode.LINEAR_TO_ZERO

    @Volatile
    private var meshTranslationOffsetPrev: Vec3 = Vec3.ZERO
    @Volatile private var meshTranslationOffsetRenderCurrent: Vec3 = Vec3.ZERO
    // Long.MIN_VALUE = 尚未记录渲染快照
    @Volatile
    private var meshTranslationOffsetPrevGameTick: Long = Long.MIN_VALUE

    @Volatile
    private var visibleMeshWorldPositionPrev: Vec3 = Vec3.ZERO
    @Volatile
    private var visibleMeshWorldPositionRenderCurrent: Vec3 = Vec3.ZERO
    @Volatile
    private var visibleMeshWorldPositionPrevGameTick: Long = Long.MIN_VALUE

    // IK 采样来源诊断（用于运行时断言/排查）
    private var ikSamplingSourceThisTick: IkSamplingSource = IkSamplingSource.NONE
    private var ikSamplingSourceLastTick: IkSamplingSource = IkSamplingSource.NONE
    private var ikSamplingDebugFrameIndex: Long = 0L
    private var ikSamplingDebugLegacyCalls: Long = 0L
    private var ikSamplingDebugGraphRigPassTicks: Long = 0L
    private var ikSamplingDebugLegacySkippedByGraphRigPass: Long = 0L
    private var ikSamplingDebugLastGameTime: Long? = null

    // IK 锁定信号：key = boneName，每 tick 取最大值 (0..1)，冻结后只读快照
    @Volatile private var ikLockSignalsSnapshot: Map<String, Float> = emptyMap()
    /**
     * This working map is not synchronized and is written only between the begin and freeze calls;
     * other threads read ikLockSignalsSnapshot instead.
     */
    private val ikLockSignalsMutable: MutableMap<String, Float> = HashMap()
    private var ikLockSignalsFrozenThisTick: Boolean = false

    /**
     * 是否使用模型中的脚部 IK 目标骨骼。
     */
    var useFootIkBones: Boolean = false

    /**
     * 左右脚 IK 目标骨骼名前缀。
     */
    var ikFootTargetPrefixLeft: String = "ik_target_left_"
    var ikFootTargetPrefixRight: String = "ik_target_right_"

    /** 脚部地面探测向上/向下范围。 */
    var ikTraceUp: Float = 0.5f
    var ikTraceDown: Float = 1.5f

    /**
     * Trace values saved before a debug override; restored by [clearIkTraceDebugOverride].
     */
    @Volatile private var ikTraceDebugOriginal: Pair<Float, Float>? = null

    var ikWalkableAngleDeg: Float = 40.0f

    var ikFootHeight: Float = 0.1f

    /** Interactive IK debug overrides: nodeId -> custom target position (component space). Null when no override active. */
    private val ikDebugOverrides: ConcurrentHashMap<String, Vec3> = ConcurrentHashMap()

    /** Interactive IK pole-target overrides: nodeId -> custom pole position (component space). Null when no override active. */
    private val ikPoleTargetOverrides: ConcurrentHashMap<String, Vec3> = ConcurrentHashMap()

    /**
     * mesh 模型同步组开关。
     */
    var enableSyncGroup: Boolean = false

    internal fun preEntityTickForRenderInterpolation(nowGameTime: Long) {
        // Long.MIN_VALUE means no snapshot exists yet; the first call seeds prev and current with
        // the same value, so the first rendered frame lerps between equal points and never jumps
        // from ZERO.
        if (meshTranslationOffsetPrevGameTick == Long.MIN_VALUE) {
            meshTranslationOffsetPrev = meshTranslationOffset
            meshTranslationOffsetRenderCurrent = meshTranslationOffset
            meshTranslationOffsetPrevGameTick = nowGameTime
        }
        if (visibleMeshWorldPositionPrevGameTick == Long.MIN_VALUE) {
            // If no live visible position can be resolved, the visible-position snapshot stays
            // unseeded and this is retried on the next call; the offset snapshot above is already
            // seeded either way.
            val visiblePosition = resolveLiveVisibleMeshWorldPosition() ?: return
            visibleMeshWorldPositionPrev = visiblePosition
            visibleMeshWorldPositionRenderCurrent = visiblePosition
            visibleMeshWorldPositionPrevGameTick = nowGameTime
        }
    }

    /**
     * The offset snapshot is captured before the visible world position snapshot, and both are
     * keyed to the same game time.
     */
    internal fun commitMeshTranslationOffsetForRenderInterpolation(nowGameTime: Long) {
        captureMeshTranslationRenderSnapshot(nowGameTime)
        captureVisibleMeshWorldPositionRenderSnapshot(nowGameTime)
    }

    internal fun meshTranslationOffsetRenderPrevForDebug(): Vec3 = meshTranslationOffsetPrev

    internal fun meshTranslationOffsetRenderCurrentForDebug(): Vec3 = meshTranslationOffsetRenderCurrent

    public fun getMeshTranslationOffsetInterpolated(partialTicks: Float): Vec3 {
        val level = animatable.animLevel
        if (level != null && level.isClientSide) {
            preEntityTickForRenderInterpolation(level.gameTime)
        } else {
            meshTranslationOffsetPrev = meshTranslationOffset
            meshTranslationOffsetRenderCurrent = meshTranslationOffset
        }
        // partialTicks is clamped to 0..1, so the result never extrapolates past the previous or
        // current snapshot; for example, prev.y = 0.0, cur.y = 0.4 and t = 0.25 give ly = 0.1.
        val t = partialTicks.coerceIn(0f, 1f).toDouble()
        val prev = meshTranslationOffsetPrev
        val cur = meshTranslationOffsetRenderCurrent
        val lx = Mth.lerp(t, prev.x, cur.x)
        val ly = Mth.lerp(t, prev.y, cur.y)
        val lz = Mth.lerp(t, prev.z, cur.z)
        if (level != null && level.isClientSide) {
            maybeLogMeshCompRenderInterpolation(level.gameTime, t, prev, cur, ly)
        }
        // Interpolated offsets with squared length up to 1e-12 (about 1e-6 blocks) collapse to
        // Vec3.ZERO, so callers can compare against ZERO rather than test a tiny residual vector.
        return if (lx * lx + ly * ly + lz * lz <= 1e-12) Vec3.ZERO else Vec3(lx, ly, lz)
    }

    public fun getVisibleMeshWorldPositionInterpolated(
        partialTicks: Float,
        fallbackBasePosition: Vec3,
    ): Vec3 {
        val level = animatable.animLevel
        // Off the client, no snapshots are used; the result is the base position plus the raw,
        // uninterpolated offset.
        if (level == null || !level.isClientSide) {
            return fallbackBasePosition.add(meshTranslationOffset)
        }
        preEntityTickForRenderInterpolation(level.gameTime)
        // This falls back to base plus interpolated offset while the visible position is unseeded
        // or when the sample is rejected for this game time.
        if (
            visibleMeshWorldPositionPrevGameTick == Long.MIN_VALUE ||
            !shouldUseVisibleMeshWorldPositionSample(level.gameTime)
        ) {
            // This call seeds snapshots again, which is harmless because seeding only runs while
            // the tick marker is still Long.MIN_VALUE.
            val offset = getMeshTranslationOffsetInterpolated(partialTicks)
            return if (offset.lengthSqr() > 1e-12) fallbackBasePosition.add(offset) else fallbackBasePosition
        }

        val t = partialTicks.coerceIn(0f, 1f).toDouble()
        val prev = visibleMeshWorldPositionPrev
        val cur = visibleMeshWorldPositionRenderCurrent
        val result = Vec3(
            Mth.lerp(t, prev.x, cur.x),
            Mth.lerp(t, prev.y, cur.y),
            Mth.lerp(t, prev.z, cur.z)
        )
        maybeLogVisibleMeshWorldPositionInterpolation(
            nowGameTime = level.gameTime,
            partialTicks = t,
            fallbackBasePosition = fallbackBasePosition,
            prev = prev,
            cur = cur,
            interpolated = result
        )
        return result
    }

    enum class IkSamplingSource {
        NONE,
        LEGACY,
        GRAPH_RIGPASS
    }

    enum class MeshCompensationRestoreMode {
        LINEAR_TO_ZERO,
        SPRING_TO_ZERO,
        MC_GRAVITY_FALL
    }

    public fun getIkSamplingSourceThisTick(): IkSamplingSource = ikSamplingSourceThisTick
    public fun getIkSamplingSourceLastTick(): IkSamplingSource = ikSamplingSourceLastTick

    fun getIkSamplingDebugFrameIndex(): Long = ikSamplingDebugFrameIndex
    fun getIkSamplingDebugLegacyCalls(): Long = ikSamplingDebugLegacyCalls
    fun getIkSamplingDebugGraphRigPassTicks(): Long = ikSamplingDebugGraphRigPassTicks
    fun getIkSamplingDebugLegacySkippedByGraphRigPass(): Long = ikSamplingDebugLegacySkippedByGraphRigPass
    fun getIkSamplingDebugLastGameTime(): Long? = ikSamplingDebugLastGameTime

    /**
     * GRAPH_RIGPASS outranks LEGACY for the tick and is counted at most once per tick, however
     * often it is marked.
     */
    internal fun markIkSamplingFromGraphRigPassThisTick() {
        if (ikSamplingSourceThisTick == IkSamplingSource.GRAPH_RIGPASS) return
        ikSamplingSourceThisTick = IkSamplingSource.GRAPH_RIGPASS
        ikSamplingDebugGraphRigPassTicks++
    }

    /**
     * A legacy call never overrides a graph rig pass already marked this tick; repeat legacy marks
     * in one tick are counted once.
     */
    private fun markIkSamplingFromLegacyThisTick() {
        if (ikSamplingSourceThisTick == IkSamplingSource.GRAPH_RIGPASS) return
        if (ikSamplingSourceThisTick == IkSamplingSource.LEGACY) return
        ikSamplingSourceThisTick = IkSamplingSource.LEGACY
        ikSamplingDebugLegacyCalls++
    }

    fun getIkLockSignalsSnapshot(): Map<String, Float> = ikLockSignalsSnapshot

    /**
     * This must run at the start of each tick; it also drops the previous snapshot, so readers see
     * an empty map until the next freeze.
     */
    internal fun beginIkLockSignalsThisTick() {
        ikLockSignalsMutable.clear()
        ikLockSignalsSnapshot = emptyMap()
        ikLockSignalsFrozenThisTick = false
    }

    /**
     * Signals are clamped to 0..1 and merged by maximum per bone; after the freeze they are
     * ignored until the next begin call.
     */
    internal fun recordIkLockSignal(boneName: String, amount: Float) {
        if (ikLockSignalsFrozenThisTick) return
        val a = amount.coerceIn(0f, 1f)
        val prev = ikLockSignalsMutable[boneName]
        if (prev == null || a > prev) {
            ikLockSignalsMutable[boneName] = a
        }
    }

    /**
     * Freezing is idempotent within a tick. The published map is a copy, so clearing the working
     * map afterwards does not touch what readers hold.
     */
    internal fun freezeIkLockSignalsSnapshotThisTick() {
        if (ikLockSignalsFrozenThisTick) return
        ikLockSignalsSnapshot = if (ikLockSignalsMutable.isEmpty()) emptyMap() else HashMap(ikLockSignalsMutable)
        ikLockSignalsFrozenThisTick = true
        ikLockSignalsMutable.clear()
    }

    /**
     * Only the first override saves the original values, so stacked overrides still restore the
     * pre-debug trace range. Negative inputs are clamped to 0.
     */
    fun setIkTraceDebugOverride(traceUp: Float, traceDown: Float) {
        if (ikTraceDebugOriginal == null) {
            ikTraceDebugOriginal = ikTraceUp to ikTraceDown
        }
        ikTraceUp = traceUp.coerceAtLeast(0f)
        ikTraceDown = traceDown.coerceAtLeast(0f)
    }

    fun clearIkTraceDebugOverride() {
        // This does nothing when no override is active, so repeated clears never replace the trace
        // values with stale ones.
        val original = ikTraceDebugOriginal ?: return
        ikTraceUp = original.first
        ikTraceDown = original.second
        ikTraceDebugOriginal = null
    }

    fun hasIkTraceDebugOverride(): Boolean = ikTraceDebugOriginal != null

    /** 设置 IK Debug 覆盖 target。键=node.id，值=component 坐标。 */
    fun setIKDebugOverride(nodeId: String, componentPosition: Vec3) {
        ikDebugOverrides[nodeId] = componentPosition
    }

    /** 设置 IK Debug 覆盖 pole target。键=node.id，值=component 坐标。 */
    fun setIKPoleTargetDebugOverride(nodeId: String, componentPosition: Vec3) {
        ikPoleTargetOverrides[nodeId] = componentPosition
    }

    /** 读当前覆盖（null=无覆盖）。 */
    fun getIKDebugOverride(nodeId: String): Vec3? = ikDebugOverrides[nodeId]

    /** 读 pole target 覆盖。 */
    fun getIKPoleTargetDebugOverride(nodeId: String): Vec3? = ikPoleTargetOverrides[nodeId]

    /** 清除指定 nodeId 的 Debug 覆盖（恢复自动）。 */
    fun clearIKDebugOverride(nodeId: String) {
        ikDebugOverrides.remove(nodeId)
    }

    /** 清除 pole target override。 */
    fun clearIKPoleTargetDebugOverride(nodeId: String) {
        ikPoleTargetOverrides.remove(nodeId)
    }

    /** 清除全部 target 覆盖。 */
    fun clearAllIKDebugOverrides() {
        ikDebugOverrides.clear()
    }

    /** 是否有任何活动的 target Debug 覆盖。 */
    fun hasAnyIKDebugOverride(): Boolean = ikDebugOverrides.isNotEmpty()

}
