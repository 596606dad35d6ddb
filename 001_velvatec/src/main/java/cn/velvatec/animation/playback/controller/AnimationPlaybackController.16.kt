package cn.velvatec.animation.playback.controller

import cn.velvatec.DbeCore
import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.debug.RootMotionDiagnostics
import cn.velvatec.animation.ik.runtime.IkEnvironmentSnapshot
import cn.velvatec.animation.root_motion.runtime.RootMotionAccumulator
import cn.velvatec.animation.root_motion.runtime.RootMotionConfig
import cn.velvatec.animation.root_motion.runtime.RootMotionSourceGroup
import cn.velvatec.animation.root_motion.sampling.RootMotionDeltaCalculator
import cn.velvatec.animation.root_motion.source.RootMotionAnimationSource
import cn.velvatec.animation.root_motion.warp.MotionWarpTarget
import cn.velvatec.animation_graph.integration.GraphAnimationController
import cn.velvatec.model.origin.ModelOrigin
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger
import java.util.Locale

class AnimationPlaybackController(
    private val animatable: AnimationAnimatable<*>
) {
    var rootMotionConfig = RootMotionConfig()
        private set
    private val rootMotionAccumulator = RootMotionAccumulator()
    private val legacyDeltaCalculator = RootMotionDeltaCalculator()
    private val rootMotionSources = RootMotionSourceGroup()
    private var animRootMotionSource: RootMotionAnimationSource? = null
    private val rootMotionLogger: Logger = RootMotionDiagnostics.log
    private val warpTargets = mutableMapOf<String, MotionWarpTarget>()
    private var rootMotionTargetYaw: Double? = null

    // root motion延迟队列
    private val pendingRootMotionTranslationLock = Any()

    @Volatile
    private var pendingRootMotionTranslationWorld: Vec3 = Vec3.ZERO
    private var pendingRootMotionProducerFrames: Int = 0

    private var pendingMeshRecoveryForwardPushWorld: Vec3 = Vec3.ZERO
    private var pendingMeshRecoveryForwardPushTicksRemaining: Int = 0
    private var meshRecoveryForwardPushQueuedTotalWorld: Vec3 = Vec3.ZERO
    private var meshRecoveryForwardPushConsumedTotalWorld: Vec3 = Vec3.ZERO

    private var lastRootMotionConfigTraceSignature: String = ""

    private var lastRootMotionSource: Any? = null
    private var lastRootMotionOwner: AnimationPlaybackInstance? = null


    /** IK 求解器产出的环境快照 */
    @Volatile
    private var ikEnvironmentSnapshot: IkEnvironmentSnapshot? = null


    private var lastIkSnapshot: IkEnvironmentSnapshot? = null

    /** 传送检测标记：onTeleport() 里置 true */
    private var pendingTeleportCheck: Boolean = false

    /** 跳过下一次同步：onTeleport() 里置 true */
    private var skipNextSyncGroup = false

    /** 传送标记：onTeleport() 里置 true */
    private var pendingTeleportReset = false

    private var graphAnimationController: GraphAnimationController? = null

    fun tick() {
        animatable.getAnimLevel()?.let { level ->
            commitMeshTranslationOffsetForRenderInterpolation(level.gameTime)
            if (!level.isClientSide) {
                updateServerAnimationNotifyRuntime(level.gameTime)
            }
        }
        // Every bone of the model origin is marked changed each tick, creating an empty pose when
        // missing, so all bones are re-evaluated.
        animatable.modelController.model?.let { model ->
            model.origin.getBones().forEach { (name, _) ->
                model.pose.getBonePoseOrCreateEmpty(name).setChanged()
            }
        }
    }

    fun configureRootMotion(config: RootMotionConfig) {
        // An equal config is a no-op, so repeated calls with the same settings neither reset state
        // nor log.
        if (rootMotionConfig == config) return
        // Decided against the old config before it is overwritten, since the comparison needs both
        // values.
        val shouldResetRuntime = shouldResetRootMotionRuntimeForConfigChange(rootMotionConfig, config)
        traceRootMotionConfigChange(rootMotionConfig, config, shouldResetRuntime)
        rootMotionConfig = config
        if (shouldResetRuntime) {
            rootMotionAccumulator.reset()
            legacyDeltaCalculator.reset()
            // Pending translation and its producer-frame count are guarded by this lock; both are
            // cleared together so a count never outlives its queued vector.
            synchronized(pendingRootMotionTranslationLock) {
                pendingRootMotionTranslationWorld = Vec3.ZERO
                pendingRootMotionProducerFrames = 0
            }
        }
    }

    private fun traceRootMotionConfigChange(
        before: RootMotionConfig,
        after: RootMotionConfig,
        resetRuntime: Boolean
    ) {
        // Both checks return early so the signature string is only built when the output can be
        // written.
        if (!RootMotionDiagnostics.issueTraceEnabled() && !RootMotionDiagnostics.verboseEnabled()) return
        if (!rootMotionLogger.isInfoEnabled) return

        val host = animatable.getAnimatable()
        val entity = host as? Entity
        val side = when (entity?.level()) {
            null -> "UNKNOWN"
            else -> if (entity.level().isClientSide) "CLIENT" else "SERVER"
        }
        val entityKey = entity?.id?.toString() ?: "no_entity"
        // The reason mirrors resetRuntime: "structural_change" when the runtime was reset,
        // otherwise only continuous values changed.
        val reason = if (resetRuntime) "structural_change" else "continuous_values_only"
        val signature = listOf(
            side,
            entityKey,
            before.enabled,
            after.enabled,
            before.rootBoneName,
            after.rootBoneName,
            before.rootMotionMode,
            after.rootMotionMode,
            before.axisMask,
            after.axisMask,
            fmt(before.vanillaMovementRetention),
            fmt(after.vanillaMovementRetention),
            fmt(before.blendWeight),
            fmt(after.blendWeight),
            resetRuntime,
            reason
        ).joinToString("|")
        // The signature includes side and entity id, so identical consecutive changes for the same
        // entity are logged once while other entities still log.
        if (signature == lastRootMotionConfigTraceSignature) return
        lastRootMotionConfigTraceSignature = signature

        rootMotionLogger.info(
            "[RootMotion-Config] side={} entity={} enabled {}->{} mode {}->{} root {}->{} axis {}->{} retention {}->{} blend {}->{} reset={} reason={}",
            side,
            entity?.id ?: "no_entity",
            before.enabled,
            after.enabled,
            before.rootMotionMode,
            after.rootMotionMode,
            before.rootBoneName,
            after.rootBoneName,
            before.axisMask,
            after.axisMask,
            fmt(before.vanillaMovementRetention),
            fmt(after.vanillaMovementRetention),
            fmt(before.blendWeight),
            fmt(after.blendWeight),
            resetRuntime,
            reason
        )
    }

    private fun shouldResetRootMotionRuntimeForConfigChange(
        before: RootMotionConfig,
        after: RootMotionConfig
    ): Boolean {
        // Only these structural fields force a reset; a change limited to vanillaMovementRetention
        // or blendWeight keeps accumulated motion, so blending can be tuned mid-animation without
        // a jump.
        return before.enabled != after.enabled ||
            before.rootBoneName != after.rootBoneName ||
            before.axisMask != after.axisMask ||
            before.rotationScale != after.rotationScale ||
            before.useLocalSpace != after.useLocalSpace ||
            before.rootMotionMode != after.rootMotionMode
    }

    fun resolveRootMotionBoneName(
        model: ModelOrigin? = animatable.modelController.model?.origin,
        animInstance: AnimationPlaybackInstance? = null
    ): String {
        val configured = rootMotionConfig.rootBoneName
        // The comparison is case-sensitive; any name other than exactly "root" is returned
        // unchanged and skips the bone detection below.
        if (!configured.equals("root", ignoreCase = false)) {
            return configured
        }

        val hasMotionRoot = model?.hasBone("motion_root") ?: false
        val hasRotationRoot = model?.hasBone("rotation_root") ?: false
        val hasMotionRootTrack = animInstance?.origin?.getBoneAnimation("motion_root") != null
        // "motion_root" needs both "motion_root" and "rotation_root" bones, and, when an instance
        // is given, a track for "motion_root"; with no instance the model bones alone decide.
        if (hasMotionRoot && hasRotationRoot && (animInstance == null || hasMotionRootTrack)) {
            return "motion_root"
        }

        if (model?.hasBone("rootMotion") == true &&
            (animInstance == null || animInstance.origin?.getBoneAnimation("rootMotion") != null)
        ) {
            return "rootMotion"
        }

        // Falls back to "root" even when the model has no such bone.
        return configured
    }

    internal fun resolveRootMotionBoneNameForCurrentOwner(
        model: ModelOrigin? = animatable.modelController.model?.origin
    ): String {
        return resolveRootMotionBoneName(
            model = model,
            animInstance = lastRootMotionOwner
        )
    }

    fun onTeleport() {
        val entity = animatable.getAnimatable() as? Entity ?: return
        // Takes the first stack frame outside this class and skips one more, so the log shows a
        // caller further up the chain; "unknown" when the stack is too short.
        val stackHit = Throwable().stackTrace
            .dropWhile { it.className == AnimationPlaybackController::class.java.name }
            .drop(1)
            .firstOrNull()
            ?.let { "${it.className}#${it.methodName}:${it.lineNumber}" }
            ?: "unknown"

        DbeCore.LOGGER.debug(
            "[AnimOnTeleportDiag] entity={} tick={} pos=({}, {}, {}) caller={}",
            entity.id,
            entity.level().gameTime,
            String.format(Locale.ROOT, "%.4f", entity.x),
            String.format(Locale.ROOT, "%.4f", entity.y),
            String.format(Locale.ROOT, "%.4f", entity.z),
            stackHit
        )

        // Render interpolation is reset first so the entity is not drawn sliding from its old
        // position.
        resetEntityRenderInterpolationAfterTeleport(entity)

        pendingTeleportCheck = true
        // Catch-up is suppressed for 20 game ticks so a timing gap around the teleport does not
        // fast-forward animations.
        resetAnimationTimingCadence(suppressCatchUpGameTicks = 20)

        // Teleport resets must also clear queued old-world root-motion translations.
        rootMotionAccumulator.reset()
        legacyDeltaCalculator.reset()
        lastRootMotionSource = null
        // Every queued translation and mesh-recovery push is cleared under the same lock, so no
        // motion from before the teleport is applied at the new position.
        synchronized(pendingRootMotionTranslationLock) {
            pendingRootMotionTranslationWorld = Vec3.ZERO
            pendingMeshRecoveryForwardPushWorld = Vec3.ZERO
            pendingMeshRecoveryForwardPushTicksRemaining = 0
            meshRecoveryForwardPushQueuedTotalWorld = Vec3.ZERO
            meshRecoveryForwardPushConsumedTotalWorld = Vec3.ZERO
            pendingRootMotionProducerFrames = 0
        }
        rootMotionSources.reset()
        animRootMotionSource = null
        warpTargets.clear()
        rootMotionTargetYaw = null
        // These flags are consumed later; the snapshots and graph state are dropped so IK and
        // graph evaluation restart from the new position.
        pendingTeleportReset = true
        skipNextSyncGroup = true
        ikEnvironmentSnapshot = null
        lastIkSnapshot = null
        graphAnimationController?.resetGraph()
    }
}
