package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation_graph.AnimationFlowTrace
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import org.slf4j.LoggerFactory

// This file shows part 3 of the ClipNode class. This part holds the node's initialization:
// it reads the animation, speed, transition, sync, root-motion and frame parameters,
// writes the debug logs, resolves the source model and starts the clip on activation.
// Members used here but declared in other parts:
//   internal fun resolveExternalBinding(context: GraphContext): ClipExternalBinding?
//   internal fun playbackEnabled(): Boolean
//   internal fun loopsByDefault(): Boolean
//   protected open fun controlsPlaybackSamplingExternally(): Boolean
//   protected open fun resolveClipInTransitionTime(context: GraphContext, defaultValue: Float): Float
//   protected open fun resolveClipOutTransitionTime(context: GraphContext, defaultValue: Float): Float
//   private fun refreshSyncMarkerNameRemap(context: GraphContext)
//   private fun startIfIdle(instance: AnimationPlaybackInstance, z: Boolean = false, z1: Boolean = false)
//   private fun publishClipStatus(instance: AnimationPlaybackInstance?, active: Boolean, remaining: Float?, playRate: Float?)
//   private fun shouldLogAttackClipDiagnostics(rawAnimationNameCanonical: String, rawAnimationNameLegacy: String): Boolean
//   private fun describeDiagnosticValue(value: Any?): String
//   private fun graphSide(context: GraphContext): String
//   private fun graphEntityId(context: GraphContext): Int
//   private fun graphGameTick(context: GraphContext): Long
//   private fun formatTraceFloat(value: Float): String
//   private fun firstNonBlankStringParameter(context: GraphContext, vararg names: String): String
//   private fun resolveTransitionModeParameter(context: GraphContext, defaultValue: AnimationPlaybackInstance.TransitionMode, vararg names: String): AnimationPlaybackInstance.TransitionMode
//   private fun resolvePlaybackMode(context: GraphContext, fallback: ClipPlaybackMode): ClipPlaybackMode
//   private fun resolveInertialInterruptEnabled(context: GraphContext, defaultValue: Boolean): Boolean
//   private fun refreshExplicitFrameParameters(context: GraphContext)
//   private fun resolveFixedSampleReinitializationBehavior(context: GraphContext, defaultValue: FixedSampleReinitializationBehavior): FixedSampleReinitializationBehavior
//   private fun resolveFixedSampleStartPosition(context: GraphContext, defaultValue: Float): Float
open class ClipNode : NodeInstance() {
    companion object {
        private val logger = LoggerFactory.getLogger(ClipNode::class.java)
    }

    private var animInstance: AnimationPlaybackInstance? = null
    private var animationName: String = ""
    private var sourceModelIndex: ModelIndex? = null
    private var sourceModelOrigin: ModelOrigin? = null
    private var playSpeed: Float = 1.0f
    private var loopEnabled: Boolean = true
    private var playbackMode: ClipPlaybackMode = ClipPlaybackMode.LOOP
    private var syncGroupName: String? = null
    private var syncMethod: AnimationPlaybackInstance.SyncMethod = AnimationPlaybackInstance.SyncMethod.DO_NOT_SYNC
    private var syncRole: AnimationPlaybackInstance.SyncRole = AnimationPlaybackInstance.SyncRole.CAN_BE_LEADER
    private var overridePositionAsLeader: Boolean = false
    private var clipTag: String? = null
    private var stripRootMotionPoseYaw: Boolean = false
    private var stripRootMotionPoseYawBone: String? = null
    private var teleportToExplicitTime: Boolean = true
    private var fixedSampleReinitializationBehavior: FixedSampleReinitializationBehavior =
        FixedSampleReinitializationBehavior.EXPLICIT_TIME
    private var fixedSampleStartPosition: Float = 0f
    private var transitionMode: AnimationPlaybackInstance.TransitionMode =
        AnimationPlaybackInstance.TransitionMode.CROSS_FADE
    private var requestTransitionMode: AnimationPlaybackInstance.TransitionMode =
        AnimationPlaybackInstance.TransitionMode.CROSS_FADE
    /**
     * Defaults for the in and out fade times; onInitialize passes the same 0.15 seconds as the
     * fallback, so a node without transition parameters keeps these values.
     */
    private var inTransitionTime: Float = 0.15f
    private var outTransitionTime: Float = 0.15f
    private var inertialInterruptEnabled: Boolean = false
    /**
     * Set once the missing-name warning has been logged, so re-initializing a node with no
     * animation warns once. It is cleared again when a later initialization finds a name.
     */
    private var missingAnimationNameWarned: Boolean = false

    /**
     * Reads every parameter, resolves the source model and checks that the clip exists. No
     * playback instance is created here; the success log marks it as lazy. Any exception is
     * logged, not rethrown.
     */
    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)

        val binding = resolveExternalBinding(context)
        val rawAnimationNameCanonical = getStringParameter("animationName", "", context)
        val rawAnimationNameLegacy = getStringParameter("animation_name", "", context)

        // When playback is disabled the name is forced empty, so initialization stops at the
        // empty-name check below. A non-blank bound name wins over the canonical parameter, which
        // wins over the legacy one.
        animationName = if (playbackEnabled()) {
            binding?.animationName?.takeIf { it.isNotBlank() }
                ?: rawAnimationNameCanonical.ifBlank { rawAnimationNameLegacy }
        } else {
            ""
        }

        // NaN is the "absent" default for the canonical key. Any non-finite value, including an
        // explicit infinity, falls through to the legacy key, which defaults to 1.0.
        playSpeed = getFloatParameter("playSpeed", Float.NaN, context)
            .takeIf { it.isFinite() }
            ?: getFloatParameter("play_speed", 1.0f, context)
        playbackMode = resolvePlaybackMode(
            context,
            if (loopsByDefault()) ClipPlaybackMode.LOOP else ClipPlaybackMode.ONCE,
        )
        // Only LOOP counts as looping; every other mode resolved above leaves loopEnabled false.
        loopEnabled = playbackMode == ClipPlaybackMode.LOOP
        transitionMode = resolveTransitionModeParameter(
            context = context,
            defaultValue = AnimationPlaybackInstance.TransitionMode.CROSS_FADE,
            "transitionMode",
            "transition_mode",
        )
        inTransitionTime = resolveClipInTransitionTime(context, 0.15f)
        outTransitionTime = resolveClipOutTransitionTime(context, 0.15f)
        inertialInterruptEnabled = resolveInertialInterruptEnabled(context, false)
        requestTransitionMode = resolveTransitionModeParameter(
            context = context,
            defaultValue = AnimationPlaybackInstance.TransitionMode.CROSS_FADE,
            "requestTransitionMode",
            "request_transition_mode",
        )
        // A blank group name becomes null. That null is what tells SyncMethod.fromString that no
        // sync group exists.
        syncGroupName = getStringParameter("syncGroup", "", context)
            .ifBlank { getStringParameter("sync_group", "", context) }
            .takeIf { it.isNotBlank() }
        syncMethod = AnimationPlaybackInstance.SyncMethod.fromString(
            getStringParameter("syncMethod", "", context)
                .ifBlank { getStringParameter("sync_method", "", context) },
            syncGroupName != null,
        )
        syncRole = AnimationPlaybackInstance.SyncRole.fromString(
            getStringParameter("syncRole", "", context)
                .ifBlank { getStringParameter("sync_role", "CAN_BE_LEADER", context) },
        )
        // Either spelling can turn this on; neither can turn it off once the other is true.
        overridePositionAsLeader = getBoolParameter("overridePositionAsLeader", false, context)
            || getBoolParameter("override_position_as_leader", false, context)
        refreshSyncMarkerNameRemap(context)
        clipTag = getStringParameter("clipTag", "", context)
            .ifBlank { getStringParameter("clip_tag", "", context) }
            .takeIf { it.isNotBlank() }
        // This trace needs both the flow-trace switch and debug logging, so its argument
        // formatting costs nothing otherwise.
        if (AnimationFlowTrace.enabled() && logger.isDebugEnabled) {
            logger.debug(
                "[AnimFlow:ClipInit] side={} entity={} gameTick={} graph={} clip={} animation={} tag={} playbackMode={} loop={} playSpeed={} inTime={} outTime={} transition={} requestTransition={} inertialInterrupt={}",
                graphSide(context),
                graphEntityId(context),
                graphGameTick(context),
                graphInstance.definition.id,
                definition.id,
                describeDiagnosticValue(animationName),
                describeDiagnosticValue(clipTag),
                playbackMode,
                loopEnabled,
                formatTraceFloat(playSpeed),
                formatTraceFloat(inTransitionTime),
                formatTraceFloat(outTransitionTime),
                transitionMode,
                requestTransitionMode,
                inertialInterruptEnabled,
            )
        }
        // Logs the raw canonical and legacy names next to the resolved one, which shows which key
        // supplied the name. It only runs for clips picked by shouldLogAttackClipDiagnostics.
        if (logger.isDebugEnabled &&
            shouldLogAttackClipDiagnostics(rawAnimationNameCanonical, rawAnimationNameLegacy)
        ) {
            logger.debug(
                "[ClipNodeInit] side={} entity={} gameTick={} graph={} clip={} animationName={} legacy_animation_name={} resolvedAnimationName={} clipTag={} playSpeed={} loop={} defaultParamKeys={}",
                graphSide(context),
                graphEntityId(context),
                graphGameTick(context),
                graphInstance.definition.id,
                definition.id,
                describeDiagnosticValue(rawAnimationNameCanonical),
                describeDiagnosticValue(rawAnimationNameLegacy),
                describeDiagnosticValue(animationName),
                describeDiagnosticValue(clipTag),
                playSpeed,
                loopEnabled,
                definition.defaultParams.keys.sorted(),
            )
        }
        stripRootMotionPoseYaw = getBoolParameter("stripRootMotionPoseYaw", false, context) ||
            getBoolParameter("strip_root_motion_pose_yaw", false, context)
        stripRootMotionPoseYawBone = getStringParameter("stripRootMotionPoseYawBone", "", context)
            .ifBlank { getStringParameter("strip_root_motion_pose_yaw_bone", "", context) }
            .takeIf { it.isNotBlank() }
        refreshExplicitFrameParameters(context)
        // Both keys default to true and are joined with AND, so setting either spelling to false
        // disables teleporting. This is the reverse of the OR used for the flags that default to
        // false.
        teleportToExplicitTime =
            getBoolParameter("teleportToExplicitTime", true, context) &&
                getBoolParameter("teleport_to_explicit_time", true, context)
        fixedSampleReinitializationBehavior = resolveFixedSampleReinitializationBehavior(
            context,
            FixedSampleReinitializationBehavior.EXPLICIT_TIME,
        )
        fixedSampleStartPosition = resolveFixedSampleStartPosition(context, 0f)

        // All parameters are already stored at this point, so a node with no name still keeps its
        // settings. Nodes that control sampling externally are expected to have no name and are
        // not warned about.
        if (animationName.isEmpty()) {
            if (!controlsPlaybackSamplingExternally()) {
                if (!missingAnimationNameWarned) {
                    logger.warn("ClipNode ${definition.id} 没有指定 animationName 参数")
                    missingAnimationNameWarned = true
                }
            }
            return
        }
        missingAnimationNameWarned = false

        try {
            // This is null when the controller has no model. A null index then takes part in the
            // source-model resolution and in the origin comparison below.
            val modelIndex = context.modelController.model?.index
            val sourceModelIndexKey = firstNonBlankStringParameter(
                context,
                "sourceModelIndex",
                "source_model_index",
            )
            // A non-null bound path or type is used even when it is blank. The parameter keys are
            // only consulted when the binding provides nothing.
            val sourceModelPath = binding?.sourceModelPath
                ?: firstNonBlankStringParameter(
                    context,
                    "sourceModelPath",
                    "source_model_path",
                    "modelPath",
                    "model_path",
                )
            val sourceModelType = binding?.sourceModelType
                ?: firstNonBlankStringParameter(
                    context,
                    "sourceModelType",
                    "source_model_type",
                    "modelType",
                    "model_type",
                )
            val resolvedSourceModel = resolveClipSourceModelIndex(
                sourceModelIndexKey,
                sourceModelPath,
                sourceModelType,
                modelIndex,
            )
            // If resolution fails, the resolver's own error is logged when it has one, and
            // initialization ends. The previously stored source index and origin are left
            // unchanged.
            val sourceModelIndex = resolvedSourceModel.modelIndex ?: run {
                logger.error("ClipNode ${definition.id}: ${resolvedSourceModel.error ?: "无法获取ModelIndex"}")
                return
            }
            this.sourceModelIndex = sourceModelIndex
            // When the source is the controller's own model, its live origin is reused. Any other
            // source gets its origin from ModelOrigin.getOrEmpty.
            this.sourceModelOrigin = if (sourceModelIndex == modelIndex) {
                context.modelController.model?.origin
            } else {
                ModelOrigin.getOrEmpty(sourceModelIndex)
            }
            // If the clip set for this model is not loaded yet, initialization ends silently with
            // no error log.
            val animationClipSet = AnimationClipSet.getLoaded(sourceModelIndex) ?: return

            val clip = animationClipSet.getAnimation(animationName)
            if (clip == null) {
                logger.error("ClipNode ${definition.id}: 动画 '$animationName' 不存在于模型 $sourceModelIndex")
                return
            }

            // Before anything plays, the status is published as inactive with a play rate of 0.
            // The remaining time is the full clip length, for example 2.0 for a 2-second clip.
            publishClipStatus(
                instance = null,
                active = false,
                remaining = clip.animationLength,
                playRate = 0f,
            )

            logger.debug(
                "ClipNode ${definition.id} 初始化成功: $animationName sourceModel=$sourceModelIndex lazyInstance=true"
            )
        } catch (e: Exception) {
            logger.error("ClipNode ${definition.id} 初始化失败", e)
        }
    }

    /**
     * ONCE clips are never resumed on activation. Other modes only start an instance that already
     * exists; when animInstance is null, nothing happens.
     */
    override fun onActivate() {
        if (playbackMode == ClipPlaybackMode.ONCE) {
            return
        }
        animInstance?.let { startIfIdle(it) }
    }

}
