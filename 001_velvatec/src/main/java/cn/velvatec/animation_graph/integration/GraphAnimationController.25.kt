package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.debug.RootMotionDiagnostics
import cn.velvatec.animation.root_motion.runtime.RootMotionConfig
import cn.velvatec.animation.rotation.RotationBodyYawWriter
import cn.velvatec.animation.rotation.RotationTurnSystem
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.input.GraphParameterChangeMetadata
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class GraphAnimationController {
    private val logger: Logger = LoggerFactory.getLogger("GraphAnimationController")
    private var graphInstance: ParallelGraphInstance? = null
    private val turnSystem = RotationTurnSystem()
    private val playerRootMotionVisualYawReleaseCommit = RootMotionVisualYawReleaseCommitState()
    private var graphParameters: MutableMap<String, Any> = mutableMapOf()
    /**
     * 会话级图参数覆盖。
     * 与普通图参数不同，图实例重放时会把这里的值重新写入。
     */
    private val persistentGraphParameterOverrides: MutableMap<String, Any> = linkedMapOf()
    private var lastRootMotionYawReferenceTraceKey: String? = null
    private var lastRootMotionYawReferenceTraceTick = Long.MIN_VALUE

    private fun applyGraphHeadLookConfig(definition: ParallelGraphDefinition) {
        // Head look stays enabled unless the metadata says otherwise. The max yaw is clamped to
        // 0..180 and defaults to 70 when missing or not finite.
        val enabled = readBooleanValue(definition.metadata["head_look_enabled"], true)
        val maxYawAngle = readFloatValue(definition.metadata["head_look_max_yaw_angle"])
            ?.takeIf { it.isFinite() }
            ?.coerceIn(0.0f, 180.0f)
            ?: 70.0f
        // An empty or blank group becomes null, which the debug log prints as "auto"; the graph
        // parameter stores it as an empty string.
        val bodyGroup = definition.metadata["head_look_body_group"]
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        // The default 0.25 is applied before the finite check. An explicit NaN or infinite ratio
        // therefore falls back to 0, not 0.25.
        val bodyRatio = (readFloatValue(definition.metadata["head_look_body_ratio"]) ?: 0.25f)
            .takeIf { it.isFinite() }
            ?.coerceIn(0.0f, 1.0f)
            ?: 0.0f
        // Smooth time is clamped to 0..1 and falls back to 0.05.
        val smoothTime = readFloatValue(definition.metadata["head_look_smooth_time"])
            ?.takeIf { it.isFinite() }
            ?.coerceIn(0.0f, 1.0f)
            ?: 0.05f

        // 头部注视只写入 view 模式，动画权重置零。
        graphParameters["spark.locomotion.head_look_mode"] = "view"
        graphParameters["spark.locomotion.head_look_animation_weight"] = 0.0f
        graphParameters["spark.locomotion.head_look_body_group"] = bodyGroup.orEmpty()
        graphParameters["spark.locomotion.head_look_body_ratio"] = bodyRatio

        turnSystem.applyGraphHeadLookConfig(
            enabled = enabled,
            maxYawAngle = maxYawAngle,
            bodyRotateGroup = bodyGroup,
            headLookSmoothTime = smoothTime
        )

        if (logger.isDebugEnabled) {
            logger.debug(
                "[HeadLook-GraphConfig] graph={} enabled={} maxYawAngle={} bodyGroup={} bodyRatio={} metadataKeys={}",
                definition.id, enabled, maxYawAngle, bodyGroup ?: "auto", bodyRatio,
                definition.metadata.keys.sorted()
            )
        }
    }

    private fun commitPlayerRootMotionVisualYawOnRelease(
        finalPose: PoseData,
        rootMotionConfig: RootMotionConfig
    ) {
        val graphId = graphInstance?.definition?.id?.toString()
        // Only this one graph id takes part in the release commit. Any other graph resets the
        // commit state so it does not carry into a later graph.
        if (graphId != "sparkcore:player_layered_locomotion") {
            playerRootMotionVisualYawReleaseCommit.reset()
            return
        }

        val living = animatable.animatable as? LivingEntity
        if (living == null) {
            playerRootMotionVisualYawReleaseCommit.reset()
            return
        }

        val publisher = graphParameters["spark.locomotion.publisher"]?.toString()
        // Publisher "player" is accepted even when the entity is not a Player instance. Every
        // other non-player case resets the commit state and clears the active flag.
        if (publisher != "player" && living !is Player) {
            playerRootMotionVisualYawReleaseCommit.reset()
            graphParameters["locomotion_root_motion_visual_yaw_active"] = 0.0f
            return
        }

        val intentActive = readBooleanValue(graphParameters["locomotion_intent_active"])
        val releaseTicks = readFloatValue(graphParameters["locomotion_release_ticks"])?.toInt() ?: 0
        val rootMotionBodyYawDeg = readFloatValue(graphParameters["root_motion_body_yaw"])
        val aimYawDeg = readFloatValue(graphParameters["aimYaw"])
        val locomotionDesiredYawDeg = readFloatValue(graphParameters["locomotion_desired_yaw"])
        // The root-motion body yaw only counts as a release candidate when the policy owns yaw
        // rotation; otherwise the target comes from aim or desired yaw alone.
        val rootMotionReleaseYawDeg = rootMotionBodyYawDeg
            .takeIf { rootMotionConfig.runtimePolicy.ownsYawRotation }
        val releaseTargetYawDeg = resolveRootMotionVisualReleaseTargetYaw(
            rootMotionBodyYawDeg = rootMotionReleaseYawDeg,
            aimYawDeg = aimYawDeg,
            locomotionDesiredYawDeg = locomotionDesiredYawDeg
        )
        // Both planar movement and yaw must be owned by root motion. Otherwise the commit state is
        // reset and the active flag is cleared, so a stale hold cannot survive a policy change.
        if (!rootMotionConfig.runtimePolicy.ownsPlanarMovement || !rootMotionConfig.runtimePolicy.ownsYawRotation) {
            logRootMotionYawReferenceTrace(
                living = living,
                stage = "skip_policy",
                config = rootMotionConfig,
                rootMotionBodyYawDeg = rootMotionBodyYawDeg,
                aimYawDeg = aimYawDeg,
                locomotionDesiredYawDeg = locomotionDesiredYawDeg,
                releaseTargetYawDeg = releaseTargetYawDeg,
                intentActive = intentActive,
                releaseTicks = releaseTicks,
                storedVisualYawActive = false,
                storedVisualYawDeg = null,
                sampledVisualYawRad = null,
                committedTargetYawDeg = null
            )
            playerRootMotionVisualYawReleaseCommit.reset()
            graphParameters["locomotion_root_motion_visual_yaw_active"] = 0.0f
            return
        }

        val bodyBoneName = graphInstance?.definition?.metadata?.get("root_motion_visual_yaw_bone")
        // A blank or missing bone name falls back to "root".
        val rootBoneName = bodyBoneName?.takeIf { it.isNotBlank() } ?: "root"
        // If the sign is missing, unparsable or not finite, it falls back to -1. It is applied to
        // the sampled root yaw when the release yaw is resolved.
        val yawSign = graphInstance?.definition?.metadata?.get("root_motion_visual_yaw_sign")
            ?.toFloatOrNull()
            ?.takeIf { it.isFinite() }
            ?: -1.0f
        // A missing bone or a non-finite rotation gives null, which is passed to the commit state
        // unchanged.
        val rootYawRad = finalPose.getBoneTransform(rootBoneName)?.rotation?.y
            ?.takeIf { it.isFinite() }
        val storedVisualYawActive = readBooleanValue(
            graphParameters["locomotion_root_motion_visual_yaw_active"]
        )
        val storedVisualYawDeg = readFloatValue(graphParameters["locomotion_root_motion_visual_yaw"])
        logRootMotionYawReferenceTrace(
            living = living,
            stage = "candidate",
            config = rootMotionConfig,
            rootMotionBodyYawDeg = rootMotionBodyYawDeg,
            aimYawDeg = aimYawDeg,
            locomotionDesiredYawDeg = locomotionDesiredYawDeg,
            releaseTargetYawDeg = releaseTargetYawDeg,
            intentActive = intentActive,
            releaseTicks = releaseTicks,
            storedVisualYawActive = storedVisualYawActive,
            storedVisualYawDeg = storedVisualYawDeg,
            sampledVisualYawRad = rootYawRad,
            committedTargetYawDeg = null
        )
        // While intent is active the stored visual-yaw flag is cleared so the next release can
        // commit again. Once intent ends, an already-committed hold returns early, so one release
        // commits at most once until intent resumes.
        if (intentActive) {
            graphParameters["locomotion_root_motion_visual_yaw_active"] = 0.0f
        } else if (storedVisualYawActive) {
            return
        }

        // The commit state returns null until it has a value to commit; a null result ends the
        // method without writing yaw.
        val commit = playerRootMotionVisualYawReleaseCommit.update(
            intentActive = intentActive,
            releaseTicks = releaseTicks,
            rootYawRad = rootYawRad,
            bodyYawDeg = living.yBodyRot,
            desiredYawDeg = releaseTargetYawDeg
        ) ?: return

        val targetYawDeg = resolveRootMotionVisualReleaseYaw(
            baseBodyYawDeg = commit.baseBodyYawDeg,
            rootYawRad = commit.visualYawRad,
            yawSign = yawSign,
            desiredYawDeg = commit.desiredYawDeg
        )
        logRootMotionYawReferenceTrace(
            living = living,
            stage = "commit",
            config = rootMotionConfig,
            rootMotionBodyYawDeg = rootMotionBodyYawDeg,
            aimYawDeg = aimYawDeg,
            locomotionDesiredYawDeg = locomotionDesiredYawDeg,
            releaseTargetYawDeg = commit.desiredYawDeg,
            intentActive = intentActive,
            releaseTicks = releaseTicks,
            storedVisualYawActive = storedVisualYawActive,
            storedVisualYawDeg = storedVisualYawDeg,
            sampledVisualYawRad = commit.visualYawRad,
            committedTargetYawDeg = targetYawDeg
        )
        RotationBodyYawWriter.writeRootMotionVisualYawHold(
            living = living,
            source = "root_motion_visual_yaw_release_commit",
            yawDeg = targetYawDeg
        )
        // 转向系统直接对齐当前身体朝向。
        turnSystem.setImmediate(living.yBodyRot)
        // The committed yaw and the active flag are written last. On later ticks without intent,
        // the early return above keeps this hold.
        graphParameters["locomotion_root_motion_visual_yaw"] = targetYawDeg
        graphParameters["locomotion_root_motion_visual_yaw_active"] = 1.0f
    }

    private fun logRootMotionYawReferenceTrace(
        living: LivingEntity,
        stage: String,
        config: RootMotionConfig,
        rootMotionBodyYawDeg: Float?,
        aimYawDeg: Float?,
        locomotionDesiredYawDeg: Float?,
        releaseTargetYawDeg: Float?,
        intentActive: Boolean,
        releaseTicks: Int,
        storedVisualYawActive: Boolean,
        storedVisualYawDeg: Float?,
        sampledVisualYawRad: Double?,
        committedTargetYawDeg: Float?
    ) {
        if (!RootMotionDiagnostics.issueTraceEnabled()) return
        val policy = config.runtimePolicy
        val gameTime = living.level().gameTime
        val tupleKey = listOf(
            living.id,
            stage,
            config.enabled,
            config.axisMask,
            config.vanillaMovementRetention,
            policy.ownsPlanarMovement,
            policy.ownsYawRotation,
            formatDebugScalar(rootMotionBodyYawDeg?.toDouble()),
            formatDebugScalar(aimYawDeg?.toDouble()),
            formatDebugScalar(locomotionDesiredYawDeg?.toDouble()),
            formatDebugScalar(releaseTargetYawDeg?.toDouble()),
            intentActive,
            releaseTicks,
            storedVisualYawActive,
            formatDebugScalar(committedTargetYawDeg?.toDouble())
        ).joinToString("|")
        // An identical tuple key is suppressed for 10 ticks. The key leaves out the sampled visual
        // yaw and the stored visual yaw, so changes in those alone do not count as a new trace
        // within that window.
        if (
            tupleKey == lastRootMotionYawReferenceTraceKey &&
            gameTime - lastRootMotionYawReferenceTraceTick < 10L
        ) {
            return
        }
        // The second gate throttles across all stages: within 5 ticks of the last log, only ticks
        // divisible by 5 pass. Example: last log at tick 100, tick 103 is dropped, tick 105 may
        // log if its key differs.
        if (
            gameTime - lastRootMotionYawReferenceTraceTick < 5L &&
            gameTime % 5L != 0L
        ) {
            return
        }
        lastRootMotionYawReferenceTraceKey = tupleKey
        lastRootMotionYawReferenceTraceTick = gameTime
        logger.info(
            "[RootMotionYawReferenceTrace] side={} entity={} tick={} graph={} stage={} enabled={} axisMask={} axisYaw={} retention={} ownsPlanar={} ownsYaw={} intentActive={} releaseTicks={} rootMotionBodyYaw={} aimYaw={} desiredYaw={} selectedReleaseYaw={} sampledVisualYawRad={} storedVisualYawActive={} storedVisualYaw={} committedTargetYaw={}",
            if (living.level().isClientSide) "CLIENT" else "SERVER",
            living.id,
            gameTime,
            graphInstance?.definition?.id ?: "none",
            stage,
            config.enabled,
            config.axisMask,
            config.axisMask.yaw,
            config.vanillaMovementRetention,
            policy.ownsPlanarMovement,
            policy.ownsYawRotation,
            intentActive,
            releaseTicks,
            formatDebugScalar(rootMotionBodyYawDeg?.toDouble()),
            formatDebugScalar(aimYawDeg?.toDouble()),
            formatDebugScalar(locomotionDesiredYawDeg?.toDouble()),
            formatDebugScalar(releaseTargetYawDeg?.toDouble()),
            formatDebugScalar(sampledVisualYawRad),
            storedVisualYawActive,
            formatDebugScalar(storedVisualYawDeg?.toDouble()),
            formatDebugScalar(committedTargetYawDeg?.toDouble())
        )
    }

    private fun shouldLogRootMotionVisualYawHandoffDiag(
        living: LivingEntity,
        intentActive: Boolean,
        releaseTicks: Int,
        storedVisualYawActive: Boolean
    ): Boolean {
        // Diagnostics always pass during release ticks 1..8 or while a hold is stored. Otherwise
        // they pass every 10 ticks with intent and every 40 without.
        if (releaseTicks in 1..8) return true
        if (storedVisualYawActive) return true
        if (intentActive) return living.level().gameTime % 10L == 0L
        return living.level().gameTime % 40L == 0L
    }

    /**
     * 设置图参数
     * 记录参数变更，并写入当前图实例。
     */
    fun setGraphParameter(name: String, value: Any) {
        val previousGraph = graphInstance
        recordGraphParameterWrite(previousGraph, name, graphParameters[name], value)
        // The write goes to the current instance if there is one. With no instance, only the
        // change metadata is recorded.
        previousGraph?.setParameter(name, value)
        mirrorHeadLookRuntimeParameter("setGraphParameter", previousGraph, name, value)
        if (RootMotionDiagnostics.issueTraceEnabled() && shouldLogAnimationRequestParameter(name)) {
            logAnimationRequestParameterWrite(previousGraph, name, value)
        }
    }

    /**
     * 清除图参数
     */
    fun clearGraphParameter(name: String) {
        val previousGraph = graphInstance
        recordGraphParameterClear(previousGraph, name, graphParameters[name])
        // The value is removed from the local map only; nothing here removes it from the graph
        // instance.
        graphParameters.remove(name)
        mirrorHeadLookRuntimeParameter("clearGraphParameter", previousGraph, name, null)
    }

    /**
     * 设置会话级持久图参数。
     *
     * 名称去除首尾空白后为空时忽略；否则记入持久覆盖并立即写入当前图参数。
     */
    fun setPersistentGraphParameter(name: String, value: Any) {
        // The trimmed name is used for both the override map and the live write, so " a" and "a"
        // refer to the same entry.
        val normalizedName = name.trim()
        if (normalizedName.isEmpty()) {
            return
        }
        // The override is stored before the live write, so it is kept even when no graph instance
        // exists yet, and replay applies it later.
        persistentGraphParameterOverrides[normalizedName] = value
        setGraphParameter(normalizedName, value)
    }

    /**
     * 清除会话级持久图参数，并同步移除当前运行态里对应的参数副本。
     */
    fun clearPersistentGraphParameter(name: String) {
        val normalizedName = name.trim()
        if (normalizedName.isEmpty()) {
            return
        }
        // The override is removed first so that a later replay cannot restore it.
        persistentGraphParameterOverrides.remove(normalizedName)
        clearGraphParameter(normalizedName)
    }

    /**
     * Overrides are applied in the order they were inserted, since the map is linked. With no
     * instance, replay does nothing.
     */
    private fun replayPersistentGraphParameterOverrides() {
        val graph = graphInstance ?: return
        persistentGraphParameterOverrides.forEach { (name, value) ->
            recordGraphParameterWrite(graph, name, graphParameters[name], value)
            graph.setParameter(name, value)
            mirrorHeadLookRuntimeParameter("replayPersistent", graph, name, value)
        }
    }

    /**
     * 获取当前图 ID（诊断用）
     * @return 图 ID，无图时返回空字符串
     */
    fun currentGraphIdForDiagnostics(): String = graphInstance?.definition?.id?.toString() ?: ""

    private fun recordGraphParameterWrite(
        graph: ParallelGraphInstance?,
        name: String,
        oldValue: Any?,
        newValue: Any
    ) {
        // The change metadata is recorded into graphParameters itself, then mirrored to the graph,
        // so the map is updated before the mirror reads it.
        GraphParameterChangeMetadata.recordWrite(graphParameters, name, oldValue, newValue)
        mirrorGraphParameterChangeMetadata(graph, name)
    }

    private fun recordGraphParameterClear(
        graph: ParallelGraphInstance?,
        name: String,
        oldValue: Any?
    ) {
        GraphParameterChangeMetadata.recordClear(graphParameters, name, oldValue)
        mirrorGraphParameterChangeMetadata(graph, name)
    }
}
