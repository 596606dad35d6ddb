package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.playback.controller.AnimationPlaybackState
import cn.velvatec.animation_graph.AnimationFlowTrace
import cn.velvatec.animation_graph.data.ActiveAnimationData
import cn.velvatec.animation_graph.data.ActiveAnimationTriggerData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.player.PlayerAnimationStallDiagnostics
import org.slf4j.LoggerFactory

open class ClipNode(
    definition: NodeDefinition
) : NodeInstance(definition) {
    companion object {
        /**
         * Shared by all clip instances; the trace helpers check its level before building
         * signatures so disabled tracing costs little.
         */
        private val logger = LoggerFactory.getLogger(ClipNode::class.java)
        private val TRACE_EXIT_TIME =
            java.lang.Boolean.getBoolean("spark.anim_exit_time.trace") ||
                java.lang.Boolean.getBoolean("dbe.anim_exit_time.trace")
    }
    private var animInstance: AnimationPlaybackInstance? = null
    /**
     * Per-instance playback state; the lastClip*TraceSignature fields start empty so the first
     * trace of each kind always logs.
     */
    private var hasInitializedTime = false
    private var animationName: String = ""
    private var playbackMode: ClipPlaybackMode = ClipPlaybackMode.LOOP
    private var clipTag: String? = null
    private var inTransitionTime: Float = 0.15f
    private var outTransitionTime: Float = 0.15f
    private var activeAnimationRequestName: String? = null
    private var diagnosticAnimationRequestName: String? = null
    private var pendingActionTriggerOutput: ActiveAnimationTriggerData? = null
    private var lastRootMotionBoneName: String? = null
    private var lastRootMotionPoseContainsRoot: Boolean? = null
    private var completedOneShotPlayback = false
    private var playbackSerial: Long = 0
    private var lastClipLifecycleTraceSignature: String = ""
    private var lastClipBlendTraceSignature: String = ""
    private var lastClipOutputTraceSignature: String = ""

    private fun traceClipExitIdentity(
        context: GraphContext,
        instance: AnimationPlaybackInstance?,
        data: ActiveAnimationData
    ) {
        // Both system properties are read once when the class loads, so changing either at runtime
        // has no effect.
        if (!TRACE_EXIT_TIME || !logger.isInfoEnabled) return
        val actual = instance?.animIndex?.name ?: ""
        val action = data.name
        // The block match checks both the playing animation name and the advertised action name,
        // because the two can differ.
        val block = actual.contains("block", ignoreCase = true) || action.contains("block", ignoreCase = true)
        val attack = action.contains("attack", ignoreCase = true)
        // Only block or attack actions, or any clip in the "exiting" phase, are logged; other
        // clips return here.
        if (!block && !attack && data.phase != "exiting") return
        logger.info(
            "[AnimExitIdentityTrace] graph={} clip={} staticAnimation={} actualAnimation={} advertisedAction={} clipTag={} request={} token={} state={} phase={} active={} canExit={} finished={} weight={} inTime={} outTime={} sampleTime={} remaining={} thread={}",
            graphInstance.definition.id,
            definition.id,
            animationName,
            actual.ifBlank { "-" },
            action.ifBlank { "-" },
            clipTag ?: "-",
            activeAnimationRequestName ?: diagnosticAnimationRequestName ?: "-",
            data.token.ifBlank { "-" },
            instance?.state ?: "-",
            data.phase,
            data.active,
            data.canExit,
            data.finished,
            formatTraceFloat(data.weight),
            formatTraceFloat(data.inTransitionTime),
            formatTraceFloat(data.outTransitionTime),
            formatTraceFloat(instance?.typedTime ?: 0f),
            formatTraceFloat(data.remaining),
            Thread.currentThread().name
        )
    }

    private fun traceClipLifecycle(context: GraphContext, instance: AnimationPlaybackInstance?, data: ActiveAnimationData) {
        if (!AnimationFlowTrace.enabled() || !logger.isDebugEnabled) return
        val signature = listOf(
            graphInstance.definition.id.toString(),
            definition.id,
            animationName,
            data.active,
            data.finished,
            data.canExit,
            data.phase,
            data.sequence,
            instance?.state,
            instance?.effectiveLoop,
            formatTraceFloat(data.weight),
        ).joinToString("|")
        // Logs only when the combined state changes, so a steady clip writes one line instead of
        // one per frame.
        if (signature == lastClipLifecycleTraceSignature) return
        lastClipLifecycleTraceSignature = signature
        logger.debug(
            "[AnimFlow:ClipLifecycle] rt={} clip={} animation={} tag={} state={} active={} finished={} canExit={} phase={} serial={} playbackMode={} loop={} weight={} elapsed={} remaining={} progress={} completedOneShot={}",
            traceRuntimeIdentity(context),
            definition.id,
            animationName,
            clipTag ?: "",
            instance?.state ?: "NONE",
            data.active,
            data.finished,
            data.canExit,
            data.phase,
            data.sequence,
            data.playbackMode,
            instance?.effectiveLoop ?: "NONE",
            formatTraceFloat(data.weight),
            formatTraceFloat(data.elapsed),
            formatTraceFloat(data.remaining),
            formatTraceFloat(data.progress),
            completedOneShotPlayback
        )
        // Runs even when the lifecycle signature is unchanged and returns early, since the blend
        // trace has its own signature.
        traceClipBlend(context, instance, data)
    }

    private fun traceClipBlend(context: GraphContext, instance: AnimationPlaybackInstance?, data: ActiveAnimationData) {
        if (!AnimationFlowTrace.enabled() || !logger.isDebugEnabled) return
        instance ?: return
        val sampleTime = oneShotSampleTime(instance)
        // A non-finite or non-positive length is reported as 0, which also makes exitStart 0.
        val maxLength = instance.maxLength.takeIf { it.isFinite() && it > 0f } ?: 0f
        // Start of the out-transition measured from the clip end, floored at zero; for example a
        // 1.0 length with a 0.15 out time gives 0.85, while a 0.1 length gives 0.
        val exitStart = if (maxLength > 0f) (maxLength - outTransitionTime).coerceAtLeast(0f) else 0f
        // A looping clip with a positive out time has an exit window on every cycle, so it is
        // always traced.
        val loopExitWindow = playbackMode == ClipPlaybackMode.LOOP && outTransitionTime > 0f
        val shouldTrace =
            loopExitWindow ||
                inTransitionTime > 0f ||
                outTransitionTime > 0f ||
                instance.state == AnimationPlaybackState.ENTER ||
                instance.state == AnimationPlaybackState.EXIT
        // Clips with no transition times that are neither entering nor exiting are skipped to keep
        // the debug log small.
        if (!shouldTrace) return
        val signature = listOf(
            graphInstance.definition.id.toString(),
            definition.id,
            animationName,
            data.sequence,
            instance.state,
            instance.effectiveLoop,
            formatTraceFloat(data.weight),
            formatTraceFloat(sampleTime),
            formatTraceFloat(maxLength),
            formatTraceFloat(inTransitionTime),
            formatTraceFloat(outTransitionTime),
        ).joinToString("|")
        // Same de-duplication as the lifecycle trace; sample time is part of the signature, so a
        // playing clip still logs each frame while it is inside a traced window.
        if (signature == lastClipBlendTraceSignature) return
        lastClipBlendTraceSignature = signature
        logger.debug(
            "[AnimFlow:ClipBlend] rt={} clip={} animation={} state={} playbackMode={} loop={} weight={} currentWeight={} sampleTime={} length={} inTime={} outTime={} exitStart={} loopExitWindow={} phase={}",
            traceRuntimeIdentity(context),
            definition.id,
            animationName,
            instance.state,
            data.playbackMode,
            instance.effectiveLoop,
            formatTraceFloat(data.weight),
            formatTraceFloat(instance.currentWeight),
            formatTraceFloat(sampleTime),
            formatTraceFloat(maxLength),
            formatTraceFloat(inTransitionTime),
            formatTraceFloat(outTransitionTime),
            formatTraceFloat(exitStart),
            loopExitWindow,
            data.phase
        )
    }

    private fun traceClipOutput(context: GraphContext, instance: AnimationPlaybackInstance?, output: NodeOutput, reason: String) {
        if (!AnimationFlowTrace.enabled() || !logger.isDebugEnabled) return
        val rootMotion = output.rootMotion
        val root = rootMotion?.translation
        val signature = listOf(
            reason,
            animationName,
            instance?.state,
                instance?.typedTime,
            instance?.maxLength,
            output.pose != null,
            output.pose?.boneTransforms?.size ?: -1,
            output.anyValue?.javaClass?.simpleName.orEmpty(),
            root?.x,
            root?.y,
            root?.z,
            lastRootMotionBoneName.orEmpty(),
            lastRootMotionPoseContainsRoot,
            hasInitializedTime,
            playbackSerial,
            completedOneShotPlayback,
        ).joinToString("|")
        // Root motion and bone count are in the signature, so a change in pose shape or root
        // translation produces a new line even when playback state is unchanged.
        if (signature == lastClipOutputTraceSignature) return
        lastClipOutputTraceSignature = signature
        logger.debug(
            "[AnimFlow:ClipOutput] rt={} clip={} animation={} reason={} state={} time={} max={} pose={} bones={} any={} serial={} completedOneShot={} rootBone={} poseHasRoot={} rootInitialized={} rm=({},{},{})",
            traceRuntimeIdentity(context),
            definition.id,
            animationName,
            reason,
            instance?.state ?: "NONE",
            formatTraceFloat(instance?.typedTime ?: 0f),
            formatTraceFloat(instance?.maxLength ?: 0f),
            output.pose != null,
            output.pose?.boneTransforms?.size ?: -1,
            output.anyValue?.javaClass?.simpleName ?: "none",
            playbackSerial,
            completedOneShotPlayback,
            lastRootMotionBoneName ?: "",
            lastRootMotionPoseContainsRoot ?: false,
            hasInitializedTime,
            root?.x ?: 0.0,
            root?.y ?: 0.0,
            root?.z ?: 0.0
        )
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // Cleared first so a trigger left over from an earlier update is never attached to this
        // one's output; handleActionTrigger may set it again below.
        pendingActionTriggerOutput = null
        // A weight at or below 0.0001 is treated as inactive and skips all evaluation, unless this
        // update restarts or releases playback; those two must still run so the clip can reset or
        // finish even while it contributes nothing.
        if (weight <= 0.0001f && !updateContext.playbackRestart && !updateContext.playbackRelease) {
            return inactiveClipOutput(context, animInstance, "zero_weight_update_evaluate")
        }
        // Taken before the try so the finally block can always measure the full duration,
        // including when evaluation throws.
        val updateEvaluateStartNanos = System.nanoTime()
        try {
            // Trigger handling is timed as its own stage with no playback instance in the detail,
            // so a stall there is told apart from the attach stage.
            PlayerAnimationStallDiagnostics.measureGraphContext(
                context = context,
                graph = graphInstance.definition.id,
                stage = "clip.updateEvaluate.handleActionTrigger",
                detail = {
                    clipEvaluateTraceDetail(context, null, "handleActionTrigger")
                }
            ) {
                handleActionTrigger(context)
            }
            // Read after handleActionTrigger and before onEvaluate, so the output carries exactly
            // the trigger produced during this update.
            val trigger = pendingActionTriggerOutput
            val evaluated = onEvaluate(context)
            return PlayerAnimationStallDiagnostics.measureGraphContext(
                context = context,
                graph = graphInstance.definition.id,
                stage = "clip.updateEvaluate.attachTrigger",
                detail = {
                    clipEvaluateTraceDetail(context, animInstance, "attachTrigger")
                }
            ) {
                attachTrigger(evaluated, trigger)
            }
        } finally {
            // Records the whole update evaluation when it runs slow, on every exit path.
            PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                context = context,
                graph = graphInstance.definition.id,
                stage = "clip.updateEvaluate.total",
                startNanos = updateEvaluateStartNanos,
                detail = {
                    clipEvaluateTraceDetail(context, animInstance, "total")
                }
            )
        }
    }

}
