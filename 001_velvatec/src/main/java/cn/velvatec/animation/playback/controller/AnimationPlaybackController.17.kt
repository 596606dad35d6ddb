package cn.velvatec.animation.playback.controller

import cn.velvatec.DbeCore
import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation.root_motion.policy.RootMotionRuntimePolicy
import cn.velvatec.animation.root_motion.runtime.RootMotionAccumulator
import cn.velvatec.animation.root_motion.runtime.RootMotionConfig
import cn.velvatec.animation.root_motion.sampling.RootMotionDeltaCalculator
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.model.ModelInstance
import java.util.Locale
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf

class AnimationPlaybackController(
    private val animatable: AnimationAnimatable<*>,
    private val bakeRuntime: McAnimationBakeRuntime
) {
    /**
     * These modes choose how the vertical mesh compensation offset returns to zero after
     * compensation ends.
     */
    enum class MeshCompensationRestoreMode {
        LINEAR_TO_ZERO,
        SPRING_TO_ZERO,
        MC_GRAVITY_FALL
    }
    private val rootMotionAccumulator = RootMotionAccumulator()
    private val legacyDeltaCalculator = RootMotionDeltaCalculator()
    // 使用 var，允许动态切换配置
    private var rootMotionConfig = RootMotionConfig()

    // 记录最后一次使用的 Source
    private var lastRootMotionSource: Any? = null
    private var lastRootMotionOwner: AnimationPlaybackInstance? = null

    @Volatile
    private var meshTranslationOffset: Vec3 = Vec3.ZERO

    @Volatile
    private var meshCompensationActive: Boolean = false
    @Volatile
    private var meshCompensationHoldTicks: Int = 0
    @Volatile
    private var meshCompensationFollowSpeedOverride: Double? = null
    @Volatile
    private var meshCompensationTargetOffsetY: Double = 0.0
    private var meshCompensationOffsetVelY: Double = 0.0
    private var meshCompensationActiveElapsedSec: Double = 0.0
    private var meshCompensationWasActiveLastTick: Boolean = false
    private var meshCompensationRestoreDurationSec: Double = 0.0
    private var meshCompensationRestoreElapsedSec: Double = 0.0
    private var meshCompensationRestoreStartOffsetY: Double = 0.0
    @Volatile
    private var meshCompensationAuthoritativeLock: Boolean = false
    @Volatile
    private var meshCompensationRestoreMode: MeshCompensationRestoreMode =
        MeshCompensationRestoreMode.LINEAR_TO_ZERO
    private var meshCompensationLastRestoreMode: MeshCompensationRestoreMode =
        MeshCompensationRestoreMode.LINEAR_TO_ZERO
    @Volatile
    private var meshTranslationOffsetPrev: Vec3 = Vec3.ZERO
    @Volatile
    private var meshTranslationOffsetRenderCurrent: Vec3 = Vec3.ZERO
    @Volatile
    private var meshTranslationOffsetPrevGameTick: Long = 0L

    // ========== 可视位置插值状态 ==========
    // 记录 mesh 的可视世界位置（prev / current），供渲染时插值。
    @Volatile
    private var visibleMeshWorldPositionPrev: Vec3 = Vec3.ZERO
    @Volatile
    private var visibleMeshWorldPositionRenderCurrent: Vec3 = Vec3.ZERO
    @Volatile
    private var visibleMeshWorldPositionPrevGameTick: Long = 0L
    @Volatile
    private var visibleMeshWorldPositionLastActiveGameTick: Long = 0L
    @Volatile
    private var lastMeshCompRenderRefreshTick: Long = 0L
    @Volatile
    internal var lastMeshCompRenderInterpTick: Long = 0L
    @Volatile
    internal var lastVisibleMeshWorldRenderInterpTick: Long = 0L

    private var pendingTeleportReset: Boolean = false

    private fun resetEntityRenderInterpolationAfterTeleport(entity: Entity) {
        // 传送后：强制 oldPos = pos，清除显示层跨帧插值历史。
        // 否则 Minecraft 会用 (old, current) 做插值，导致看起来“从原点滑过去/拉伸骨骼”。
        val pos = entity.position()
        // The previous values are captured before they are overwritten, purely so the diagnostic
        // log can show the before and after state.
        val previousXo = entity.xo
        val previousYo = entity.yo
        val previousZo = entity.zo
        val previousYRotO = entity.yRotO
        val previousBodyYRotO = (entity as? LivingEntity)?.yBodyRotO
        val previousHeadYRotO = (entity as? LivingEntity)?.yHeadRotO
        val previousMeshOffset = meshTranslationOffset
        val previousVisiblePrev = visibleMeshWorldPositionPrev
        val previousVisibleCurrent = visibleMeshWorldPositionRenderCurrent

        // 先把 old 位置写成当前位置（old = current，无历史插值）。
        entity.xo = pos.x
        entity.yo = pos.y
        entity.zo = pos.z

        // 同步 rot 的 old 值，避免同类插值导致瞬间“拉扯/摆动”。
        entity.xRotO = entity.xRot
        entity.yRotO = entity.yRot
        // setLastPosO is set to the same position, so no interpolation history remains from before
        // the teleport.
        entity.setLastPosO(pos)

        if (entity is LivingEntity) {
            entity.yBodyRotO = entity.yBodyRot
            entity.yHeadRotO = entity.yHeadRot
        }
        // This runs after the entity's old values are synced, so the mesh offset and
        // visible-position state restart from the same post-teleport position.
        resetMeshCompensationRenderStateAfterTeleport(pos, entity.level().gameTime)

        // 额外：若模型已创建，先清空上一 tick 的渲染缓存，避免复用旧矩阵插值态。
        // 这里使用“snap current->prev”，保证当前帧渲染直接落在新 root 上（不会先从 prev 滑到 current）。
        val model: ModelInstance? = animatable.getModelController().getModel()
        if (model != null) {
            model.renderFrameCache = null
            // The frame cache is cleared and the pose is snapped before the first render, so the
            // current frame does not blend from the pre-teleport pose matrices.
            model.pose.snapRenderStateToCurrent()
        }
        DbeCore.LOGGER.debug(
            "[AnimTeleportRenderResetDiag] entity={} tick={} side={} prevPos=({}, {}, {}) -> pos=({}, {}, {}) prevYaw={} -> yaw={} prevBodyYaw={} -> bodyYaw={} prevHeadYaw={} -> headYaw={} prevMeshOffset=({}, {}, {}) prevVisiblePrev=({}, {}, {}) prevVisibleCurrent=({}, {}, {})",
            entity.id,
            entity.level().gameTime,
            if (entity.level().isClientSide) "CLIENT" else "SERVER",
            String.format(Locale.ROOT, "%.4f", previousXo),
            String.format(Locale.ROOT, "%.4f", previousYo),
            String.format(Locale.ROOT, "%.4f", previousZo),
            String.format(Locale.ROOT, "%.4f", pos.x),
            String.format(Locale.ROOT, "%.4f", pos.y),
            String.format(Locale.ROOT, "%.4f", pos.z),
            String.format(Locale.ROOT, "%.4f", previousYRotO),
            String.format(Locale.ROOT, "%.4f", entity.yRot),
            previousBodyYRotO?.let { String.format(Locale.ROOT, "%.4f", it) } ?: "null",
            if (entity is LivingEntity) String.format(Locale.ROOT, "%.4f", entity.yBodyRot) else "null",
            previousHeadYRotO?.let { String.format(Locale.ROOT, "%.4f", it) } ?: "null",
            if (entity is LivingEntity) String.format(Locale.ROOT, "%.4f", entity.yHeadRot) else "null",
            String.format(Locale.ROOT, "%.4f", previousMeshOffset.x),
            String.format(Locale.ROOT, "%.4f", previousMeshOffset.y),
            String.format(Locale.ROOT, "%.4f", previousMeshOffset.z),
            String.format(Locale.ROOT, "%.4f", previousVisiblePrev.x),
            String.format(Locale.ROOT, "%.4f", previousVisiblePrev.y),
            String.format(Locale.ROOT, "%.4f", previousVisiblePrev.z),
            String.format(Locale.ROOT, "%.4f", previousVisibleCurrent.x),
            String.format(Locale.ROOT, "%.4f", previousVisibleCurrent.y),
            String.format(Locale.ROOT, "%.4f", previousVisibleCurrent.z)
        )
    }

    private fun resetMeshCompensationRenderStateAfterTeleport(visiblePosition: Vec3, nowGameTime: Long) {
        // 传送后不保留旧的补偿偏移与渲染插值状态，避免 first-frame 使用旧 meshTranslationOffset 作为当前世界偏移。
        meshCompensationActive = false
        meshCompensationHoldTicks = 0
        meshCompensationAuthoritativeLock = false
        meshCompensationFollowSpeedOverride = null
        meshCompensationTargetOffsetY = 0.0
        // The offset is also cleared through the setter, in addition to the fields below, so any
        // state the setter maintains stays consistent.
        setMeshCompensationOffsetY(0.0)
        meshCompensationOffsetVelY = 0.0
        meshCompensationActiveElapsedSec = 0.0
        meshCompensationWasActiveLastTick = false
        meshCompensationRestoreDurationSec = 0.0
        meshCompensationRestoreElapsedSec = 0.0
        meshCompensationRestoreStartOffsetY = 0.0
        meshCompensationRestoreMode = MeshCompensationRestoreMode.LINEAR_TO_ZERO
        // The last mode is kept equal to the current mode so that no mode change is detected on
        // the next tick.
        meshCompensationLastRestoreMode = meshCompensationRestoreMode

        meshTranslationOffset = Vec3.ZERO
        meshTranslationOffsetPrev = Vec3.ZERO
        meshTranslationOffsetRenderCurrent = Vec3.ZERO
        // The prev tick is set to the current game time, so render interpolation treats this tick
        // as the new starting point.
        meshTranslationOffsetPrevGameTick = nowGameTime

        // Visible world 的插值也要复位到“刚传送完成”的位置，避免下一帧继续从旧 prev/current 插值出原点残影。
        visibleMeshWorldPositionPrev = visiblePosition
        visibleMeshWorldPositionRenderCurrent = visiblePosition
        visibleMeshWorldPositionPrevGameTick = nowGameTime
        // Long.MIN_VALUE marks "never active / never refreshed", so any real game tick compares as
        // newer and the first check after a teleport always refreshes.
        visibleMeshWorldPositionLastActiveGameTick = Long.MIN_VALUE

        lastMeshCompRenderRefreshTick = Long.MIN_VALUE
        lastMeshCompRenderInterpTick = Long.MIN_VALUE
        lastVisibleMeshWorldRenderInterpTick = Long.MIN_VALUE
    }


    /**
     * This reads and clears the flag in one call, so a pending teleport reset is reported only
     * once per set. It is not atomic, and the field is not volatile.
     */
    internal fun consumeTeleportFlag(): Boolean {
        val v = pendingTeleportReset
        pendingTeleportReset = false
        return v
    }

    /**
     * 采样一帧 root motion：计算 delta 并交由 handleRootMotionDeltaFromGraph 处理。
     * 非 LivingEntity 时只重置 delta 计算器；delta 近乎为零时跳过。
     */
    private fun processRootMotionSample(
        current: AnimationPlaybackKeyData,
        source: Any,
        animInstance: AnimationPlaybackInstance?
    ) {
        // The owning playback instance, when present, takes priority over the raw source as the
        // key for delta computation, but handleRootMotionDeltaFromGraph still receives the
        // original source.
        val effectiveSource = animInstance ?: source
        lastRootMotionSource = effectiveSource
        lastRootMotionOwner = animInstance
        // Root motion is applied only to living entities; for any other entity the calculator is
        // reset so that a later sample does not diff against stale state.
        val entity = (animatable.getAnimatable() as? LivingEntity)
        if (entity == null) {
            legacyDeltaCalculator.reset()
            return
        }

        val deltaData: RootMotionData = legacyDeltaCalculator.computeDelta(current, effectiveSource, animInstance)
        // A delta is skipped only when both the translation and the rotation's vector part are
        // below 1e-12 (squared); a pure rotation with zero translation still reaches
        // handleRootMotionDeltaFromGraph. Only x, y and z are checked, so w is ignored and an
        // identity quaternion counts as no rotation.
        if (deltaData.translation.lengthSqr() < 1e-12) {
            val rotation: Quaternionf = deltaData.rotation
            if (rotation.x * rotation.x + rotation.y * rotation.y + rotation.z * rotation.z < 1e-12) {
                return
            }
        }
        handleRootMotionDeltaFromGraph(deltaData, source, animInstance)
    }

    /**
     * Animation Graph 主路径入口。
     */
    internal fun handleRootMotionFromGraph(
        current: AnimationPlaybackKeyData,
        source: Any,
        owner: AnimationPlaybackInstance? = null
    ) {
        val rootMotionPolicy: RootMotionRuntimePolicy = rootMotionConfig.runtimePolicy

        // When the active policy does not extract root motion, all accumulated state is dropped,
        // so re-enabling extraction starts from a fresh baseline instead of producing one large
        // delta.
        if (!rootMotionPolicy.extractsRootMotion) {
            rootMotionAccumulator.reset()
            legacyDeltaCalculator.reset()
            lastRootMotionSource = null
            return
        }

        processRootMotionSample(current, source, owner)
    }

}
