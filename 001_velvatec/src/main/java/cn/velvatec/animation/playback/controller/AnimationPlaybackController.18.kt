package cn.velvatec.animation.playback.controller

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.debug.RootMotionDiagnostics
import cn.velvatec.animation.root_motion.policy.RootMotionYawBasis
import cn.velvatec.animation.root_motion.runtime.RootMotionAccumulator
import cn.velvatec.animation.root_motion.runtime.RootMotionConfig
import cn.velvatec.animation.root_motion.runtime.RootMotionSourceGroup
import cn.velvatec.animation.root_motion.source.RootMotionAccumulateMode
import cn.velvatec.animation.root_motion.source.RootMotionAnimationSource
import cn.velvatec.animation.root_motion.source.RootMotionConstantForceSource
import cn.velvatec.animation.root_motion.source.RootMotionContext
import cn.velvatec.animation.root_motion.source.RootMotionSettings
import cn.velvatec.animation.root_motion.source.RootMotionSource
import cn.velvatec.animation.root_motion.warp.RootMotionModifierState
import cn.velvatec.animation.rotation.RotationBodyYawWriter
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.effect.DbeEffects
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import java.util.Locale
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class AnimationPlaybackController(val animatable: AnimationAnimatable<*>) {

    private val rootMotionLogger: Logger = LoggerFactory.getLogger(AnimationPlaybackController::class.java)
    private val rootMotionAccumulator: RootMotionAccumulator = RootMotionAccumulator()
    private var rootMotionConfig: RootMotionConfig = RootMotionConfig()
    private var lastRootMotionDeltaWorld: Vec3 = Vec3.ZERO
    private var lastRootMotionYLogGameTime: Long = -1L
    private var lastRootMotionSource: Any? = null
    private var lastRootMotionOwner: AnimationPlaybackInstance? = null
    private val rootMotionSources: RootMotionSourceGroup = RootMotionSourceGroup()
    private var animRootMotionSource: RootMotionAnimationSource? = null
    private var ikSamplingDebugFrameIndex: Long = 0L
    private val externalSyncGroupInstances: MutableSet<AnimationPlaybackInstance> = mutableSetOf()

    /**
     * 根运动处理
     */
    internal fun handleRootMotionDeltaFromGraph(
        deltaData: RootMotionData,
        source: Any,
        owner: AnimationPlaybackInstance? = null
    ) {
        val totalStartNanos = System.nanoTime()
        var yawNanos = 0L
        var transformNanos = 0L
        var sourceNanos = 0L
        var prepareNanos = 0L
        var applyNanos = 0L

        val rootMotionPolicy = rootMotionConfig.runtimePolicy
        // Only living entities can receive root motion; any other animatable returns before any
        // state is touched.
        val animatable = this.animatable.getAnimatable() as? LivingEntity ?: return
        // When the policy disables root motion the source marker is cleared but
        // lastRootMotionOwner keeps its previous value, and no delta is sampled, accumulated or
        // applied for this call.
        if (!rootMotionPolicy.appliesRootMotion) {
            lastRootMotionSource = null
            return
        }
        lastRootMotionOwner = owner
        // The owning playback instance takes precedence over the raw graph source, so
        // lastRootMotionSource identifies the instance when one is given.
        lastRootMotionSource = owner ?: source

        val yawStartNanos = System.nanoTime()
        val yawBasis = RootMotionYawBasis.resolve(
            config = rootMotionConfig,
            isPlayer = animatable is Player,
            cachedYaw = animatable.yRot,
            bodyYawFallback = animatable.yBodyRot,
            yawScaleForDegree = { degree -> yawScaleForDegreeInternal(degree) }
        )
        yawNanos = System.nanoTime() - yawStartNanos
        val bodyYawDeg = yawBasis.yawDeg

        // The body yaw is written back only when the policy, side, player flag and a
        // graph-provided facing all allow it, so the yaw used below matches what the entity will
        // hold.
        if (shouldSyncGraphRootMotionBodyYaw(
                rootMotionPolicy = rootMotionPolicy,
                isPlayer = animatable is Player,
                isClientSide = animatable.level().isClientSide,
                hasGraphFacing = yawBasis.fromGraph
            )
        ) {
            RotationBodyYawWriter.write(animatable, "graph_root_motion_synced_yaw", bodyYawDeg)
        }

        // Converts degrees to radians with the single-precision constant pi/180, so a body yaw of
        // 90 degrees gives about 1.5708 rad; the same value is passed both as the basis yaw and as
        // currentYaw to the accumulator and the context.
        val bodyYawRad = bodyYawDeg.toDouble() * 0.017453292f
        // A per-clip axis mask from the graph data wins; the controller config mask is only the
        // fallback when the data has none.
        val effectiveAxisMask = deltaData.effectiveAxisMask ?: rootMotionConfig.axisMask

        // 执行核心变换
        val transformStartNanos = System.nanoTime()
        val (deltaPos, deltaYaw, weight) = rootMotionAccumulator.transform(
            deltaData,
            effectiveAxisMask,
            rootMotionConfig.blendWeight,
            rootMotionConfig.rotationScale,
            bodyYawRad,
            owner,
            currentYaw = bodyYawRad,
            useLocalSpace = rootMotionConfig.useLocalSpace
        )
        transformNanos = System.nanoTime() - transformStartNanos

        val sourceStartNanos = System.nanoTime()
        // The animation source is created lazily on the first graph delta and then reused, so this
        // controller registers exactly one animation source in the group no matter how many frames
        // arrive.
        val animSource = animRootMotionSource ?: run {
            val id = rootMotionSources.generateId()
            RootMotionAnimationSource(id).also {
                rootMotionSources.addSource(it)
                animRootMotionSource = it
            }
        }
        // OVERRIDE mode replaces the previous frame's animation delta instead of adding to it, so
        // each call carries only this frame's graph motion into the group.
        animSource.updateFromAccumulator(deltaPos, deltaYaw, weight, RootMotionAccumulateMode.OVERRIDE)
        sourceNanos = System.nanoTime() - sourceStartNanos

        val context = RootMotionContext(
            entity = animatable,
            entityPos = animatable.position(),
            velocity = animatable.deltaMovement,
            currentYaw = bodyYawRad,
            hasGravity = !animatable.onGround(),
            deltaTime = 1.0 / 60.0
        )

        val prepareStartNanos = System.nanoTime()
        // The group combines the animation source with any constant-force or other registered
        // sources by their priority and mode; the returned frame, not the raw accumulator output,
        // is what gets applied.
        val finalFrame = rootMotionSources.prepareRootMotion(context.deltaTime, context)
        prepareNanos = System.nanoTime() - prepareStartNanos

        if (RootMotionDiagnostics.issueTraceEnabled() || RootMotionDiagnostics.verboseEnabled()) {
            val debug = rootMotionAccumulator.debugInfo
            val side = if (animatable.level().isClientSide) "CLIENT" else "SERVER"
            rootMotionLogger.info(
                "[RootMotion-Controller] side={} entity={} tick={} owner={} ownerTime={} ownerSpeed={} graphInput={} rawWorld={} warpedWorld={} sourceFrame={} finalFrame={} finalYaw={} configWeight={} inputBlend={}",
                side,
                animatable.id,
                animatable.level().gameTime,
                owner?.animIndex?.name,
                owner?.let { fmt(it.typedTime.toDouble()) } ?: "null",
                owner?.let { fmt(it.speed.toDouble()) } ?: "null",
                fmtVec(deltaData.translation),
                fmtVec(debug.rawWorldDeltaPos),
                fmtVec(debug.worldDeltaPos),
                fmtVec(deltaPos),
                fmtVec(finalFrame.deltaPosWorld),
                fmt(finalFrame.deltaYaw),
                fmt(rootMotionConfig.blendWeight.toDouble()),
                fmt(deltaData.blendWeight.toDouble())
            )
        }

        // 轨迹调试采样（仅客户端，需手动开启）
        if (animatable.level().isClientSide) {
            val trajectory = DbeEffects.Client.ROOT_MOTION_TRAJECTORY
            if (trajectory.isEnabled) {
                val debug = rootMotionAccumulator.debugInfo
                val warpActive = owner?.rootMotionModifiers?.any {
                    it.state == RootMotionModifierState.ACTIVE
                } ?: false
                val ownerDebug = owner?.let {
                    val total = it.rootMotionModifiers.size
                    val active = it.rootMotionModifiers.count { m -> m.state == RootMotionModifierState.ACTIVE }
                    "anim=${it.animIndex.name} t=${fmt(it.typedTime.toDouble())} w=${fmt(it.currentWeight.toDouble())} mods=$active/$total"
                }
                trajectory.recordSample(
                    entityId = animatable.id,
                    entityPos = animatable.position(),
                    rawWorldDelta = debug.rawWorldDeltaPos,
                    warpedWorldDelta = debug.worldDeltaPos,
                    isWarpActive = warpActive,
                    ownerDebugInfo = ownerDebug
                )
            }
        }

        // Y 轴诊断（仅当 Y 分量非零时，每 10 tick 最多一次）
        val outY = finalFrame.deltaPosWorld.y
        if (RootMotionDiagnostics.verboseEnabled() &&
            (kotlin.math.abs(outY) > 1e-6 || kotlin.math.abs(deltaData.translation.y) > 1e-6)
        ) {
            val now = animatable.level().gameTime
            // The Y log fires at most once per game tick and only on ticks divisible by 10, e.g.
            // tick 40 logs but 41 to 49 do not.
            if (now != lastRootMotionYLogGameTime && now % 10 == 0L) {
                lastRootMotionYLogGameTime = now
                val side = if (animatable.level().isClientSide) "CLIENT" else "SERVER"
                val debug = rootMotionAccumulator.debugInfo
                val dm = animatable.deltaMovement
                rootMotionLogger.info(
                    "[RootMotion-Y] side={} anim={} tick={} axisMask={} mode={} retention={} inY={} rawY={} warpedY={} finalY={} dmY={} onGround={} noGravity={}",
                    side,
                    owner?.animIndex?.name,
                    now,
                    effectiveAxisMask,
                    rootMotionConfig.rootMotionMode,
                    rootMotionConfig.vanillaMovementRetention,
                    fmt(deltaData.translation.y),
                    fmt(debug.rawWorldDeltaPos.y),
                    fmt(debug.worldDeltaPos.y),
                    fmt(outY),
                    fmt(dm.y),
                    animatable.onGround(),
                    animatable.isNoGravity
                )
                // A small upward delta on a grounded entity with gravity is usually cancelled by
                // vanilla grounding, so this hint is logged alongside the Y diagnostics.
                if (effectiveAxisMask.y && outY > 1e-6 && animatable.onGround() && !animatable.isNoGravity) {
                    rootMotionLogger.info(
                        "[RootMotion-Y] HINT: axisMask.y=true but noGravity=false while onGround=true; small +Y deltas are typically canceled by vanilla grounding/gravity. Enable gravity_suppress for this ability/clip to verify."
                    )
                }
            }
        }

        // 记录 Server 侧最终 deltaPosWorld
        if (!animatable.level().isClientSide) {
            // Only the server side keeps the last applied world delta; client calls leave it
            // unchanged.
            lastRootMotionDeltaWorld = finalFrame.deltaPosWorld
        }

        // 如果变化有效，应用到实体
        // 考虑 Yaw 变化以判定是否触发 applyRootMotion
        if (finalFrame.deltaPosWorld.lengthSqr() > 1e-9 || kotlin.math.abs(finalFrame.deltaYaw) > 1e-9) {
            val applyStartNanos = System.nanoTime()
            // The group already applied its weights, so the final frame is passed with a scale of
            // 1.0.
            this.animatable.applyRootMotion(finalFrame.deltaPosWorld, finalFrame.deltaYaw, 1.0)
            applyNanos = System.nanoTime() - applyStartNanos
        }

        logRootMotionControllerDiag(
            animatable = animatable,
            totalStartNanos = totalStartNanos,
            yawNanos = yawNanos,
            transformNanos = transformNanos,
            sourceNanos = sourceNanos,
            prepareNanos = prepareNanos,
            applyNanos = applyNanos,
            deltaData = deltaData,
            finalDelta = finalFrame.deltaPosWorld,
            finalYaw = finalFrame.deltaYaw,
            source = source,
            owner = owner
        )
    }

    private fun logRootMotionControllerDiag(
        animatable: LivingEntity,
        totalStartNanos: Long,
        yawNanos: Long,
        transformNanos: Long,
        sourceNanos: Long,
        prepareNanos: Long,
        applyNanos: Long,
        deltaData: RootMotionData,
        finalDelta: Vec3,
        finalYaw: Double,
        source: Any,
        owner: AnimationPlaybackInstance?
    ) {
        if (!DbeRuntimeDiagnostics.performanceTraceEnabled()) {
            return
        }

        // The total is measured here, after the apply step, so it also includes the debug logging
        // and trajectory sampling done before this call.
        val totalNanos = System.nanoTime() - totalStartNanos
        // Timing is logged only when the total or some phase reaches 50 ms (50_000_000 ns); faster
        // calls stay silent even with performance tracing enabled.
        if (totalNanos < 50_000_000L &&
            yawNanos < 50_000_000L &&
            transformNanos < 50_000_000L &&
            sourceNanos < 50_000_000L &&
            prepareNanos < 50_000_000L &&
            applyNanos < 50_000_000L
        ) {
            return
        }

        rootMotionLogger.info(
            "[RootMotionControllerDiag] side={} entity={} total={}ms yaw={}ms transform={}ms source={}ms prepare={}ms apply={}ms input={} final={} finalYaw={} sourceName={} owner={} tick={} frame={}",
            if (animatable.level().isClientSide) "CLIENT" else "SERVER",
            "${animatable.type.descriptionId}#${animatable.id}",
            totalNanos / 1_000_000L,
            yawNanos / 1_000_000L,
            transformNanos / 1_000_000L,
            sourceNanos / 1_000_000L,
            prepareNanos / 1_000_000L,
            applyNanos / 1_000_000L,
            fmtVec(deltaData.translation),
            fmtVec(finalDelta),
            fmt(finalYaw),
            source,
            owner?.animIndex?.name ?: "null",
            animatable.level().gameTime,
            ikSamplingDebugFrameIndex
        )
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the system locale, so log values
     * stay parseable.
     */
    private fun fmt(value: Double): String = String.format(Locale.ROOT, "%.4f", value)
    private fun fmtVec(value: Vec3): String = String.format(Locale.ROOT, "(%.4f, %.4f, %.4f)", value.x, value.y, value.z)

    /**
     * 应用根运动源 (Root Motion Source Management)
     */
    fun applyRootMotionSource(source: RootMotionSource): Int {
        return rootMotionSources.addSource(source)
    }

    fun removeRootMotionSourceById(id: Int): Boolean {
        return rootMotionSources.removeSource(id)
    }

    /**
     * Builds a constant-force source with a fresh group id and registers it; the returned id can
     * be passed to removeRootMotionSourceById to stop it early.
     */
    fun applyConstantForce(
        forceDir: Vec3,
        strength: Double,
        duration: Double,
        priority: Int = 5,
        mode: RootMotionAccumulateMode = RootMotionAccumulateMode.OVERRIDE,
        strengthOverTime: ((Double) -> Double)? = null,
        ignoreZ: Boolean = false
    ): Int {
        val settings = RootMotionSettings(ignoreZ = ignoreZ)
        val source = RootMotionConstantForceSource(
            id = rootMotionSources.generateId(),
            priority = priority,
            accumulateMode = mode,
            forceDirection = forceDir,
            strength = strength,
            duration = duration,
            strengthOverTime = strengthOverTime,
            settings = settings
        )
        return applyRootMotionSource(source)
    }

    fun getActiveRootMotionSourceCount(): Int = rootMotionSources.getSourceCount()
    fun getRootMotionSourcesDebugString(): String = rootMotionSources.toDebugString()

    /**
     * A set is used, so registering the same instance twice keeps a single entry and one
     * unregister removes it.
     */
    internal fun registerExternalSyncGroupInstance(instance: AnimationPlaybackInstance) {
        externalSyncGroupInstances.add(instance)
    }

    internal fun unregisterExternalSyncGroupInstance(instance: AnimationPlaybackInstance) {
        externalSyncGroupInstances.remove(instance)
    }

}
