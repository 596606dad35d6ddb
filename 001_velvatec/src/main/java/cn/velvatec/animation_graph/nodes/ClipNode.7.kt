package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.playback.controller.AnimationPlaybackState
import cn.velvatec.animation_graph.data.ActiveAnimationData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.math.abs

/**
 * Animation graph node that plays a single clip; the private trace helpers below log clip weight,
 * time and lifecycle state only while player input tracing is enabled and the logger accepts INFO.
 */
open class ClipNode : NodeInstance() {
    private var animationName = ""
    private var playbackMode = ClipPlaybackMode.LOOP
    private var syncGroupName: String? = null
    private var syncMethod = AnimationPlaybackInstance.SyncMethod.DO_NOT_SYNC
    private var syncRole = AnimationPlaybackInstance.SyncRole.CAN_BE_LEADER
    private var clipTag: String? = null
    private var fixedSampleActive = false
    private var fixedSampleAdvancesTime = false
    private var inTransitionTime = 0.15f
    private var outTransitionTime = 0.15f
    /**
     * Each trace keeps its own last signature so repeated identical frames log once; an empty
     * string means nothing has been logged yet for that trace.
     */
    private var lastClipWeightDecisionTraceSignature: String = ""
    private var lastClipZeroLifecycleTraceSignature: String = ""
    private var lastClipTimeSyncTraceSignature: String = ""

    private fun traceClipWeightDecision(
        context: GraphContext,
        updateContext: UpdateContext,
        instance: AnimationPlaybackInstance,
        reason: String,
        graphPlaybackWeight: Float,
        previousWeight: Float,
        previousCurrentWeight: Float,
        fixedSampleSyncActive: Boolean
    ) {
        // Both checks come first so the string formatting below costs nothing when tracing is off.
        if (!DbeRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return
        // Only sprint clips are traced, plus any clip whose graph or current weight is effectively
        // zero (at most 0.0001), since those are the weight decisions worth inspecting.
        val relevant = animationName.contains("sprint", ignoreCase = true) ||
            clipTag?.contains("sprint", ignoreCase = true) == true ||
            graphPlaybackWeight <= 0.0001f ||
            instance.currentWeight <= 0.0001f
        if (!relevant) return

        // The signature rounds weights to three decimals, so a weight drifting by less than 0.0005
        // does not produce a new log line.
        val signature = listOf(
            animationName,
            clipTag.orEmpty(),
            reason,
            instance.state.toString(),
            String.format("%.3f", weight),
            String.format("%.3f", graphPlaybackWeight),
            String.format("%.3f", instance.weight),
            String.format("%.3f", instance.currentWeight),
            fixedSampleActive.toString(),
            fixedSampleSyncActive.toString(),
            updateContext.playbackRelease.toString()
        ).joinToString("|")
        // Only log when the traced state changed since the last line
        if (signature == lastClipWeightDecisionTraceSignature) return
        lastClipWeightDecisionTraceSignature = signature
        logger.info(
            "[ClipWeightDecisionTrace] node={} graph={} animation={} tag={} state={} reason={} nodeWeight={} graphWeight={} instanceWeightBefore={} currentWeightBefore={} instanceWeightAfter={} currentWeightAfter={} fixedSample={} fixedSampleSync={} completedOnce={} playbackRelease={} delta={} animDelta={} inTime={} outTime={}",
            definition.id,
            graphInstance.definition.id,
            animationName,
            clipTag ?: "-",
            instance.state,
            reason,
            String.format("%.3f", weight),
            String.format("%.3f", graphPlaybackWeight),
            String.format("%.3f", previousWeight),
            String.format("%.3f", previousCurrentWeight),
            String.format("%.3f", instance.weight),
            String.format("%.3f", instance.currentWeight),
            fixedSampleActive,
            fixedSampleSyncActive,
            isCompletedIdleOneShot(instance),
            updateContext.playbackRelease,
            String.format("%.4f", updateContext.deltaTime),
            String.format("%.4f", updateContext.animationDeltaTime),
            String.format("%.3f", inTransitionTime),
            String.format("%.3f", outTransitionTime)
        )
    }

    private fun traceClipTimeSync(
        context: GraphContext?,
        updateContext: UpdateContext,
        instance: AnimationPlaybackInstance,
        stateBeforeAdvance: AnimationPlaybackState,
        timeBeforeAdvance: Float,
        timeAfterAdvance: Float,
        effectiveSpeed: Float
    ) {
        if (!DbeRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return
        val relevant = animationName.contains("sprint", ignoreCase = true) ||
            clipTag?.contains("sprint", ignoreCase = true) == true ||
            animationName.contains("run", ignoreCase = true)
        if (!relevant) return
        val delta = timeAfterAdvance - timeBeforeAdvance
        // The 0.0001 margin keeps float noise from counting as moving backwards; a wrap from 0.95
        // to 0.02 counts as backwards.
        val backwards = timeAfterAdvance + 0.0001f < timeBeforeAdvance
        // Flags a clip whose speed is positive but whose time did not move, ignoring IDLE
        // instances, which are expected to stand still.
        val stalledWithSpeed = effectiveSpeed > 0.0001f &&
            abs(delta) <= 0.0001f &&
            instance.state != AnimationPlaybackState.IDLE
        // Catches a jump back to the start, e.g. 0.8 before and 0.0 after, but not a clip that was
        // already at the start.
        val resetToStart = timeAfterAdvance <= 0.001f && timeBeforeAdvance > 0.001f
        // Fixed-sample clips and sync group members are logged even when time moved normally,
        // because their time is driven from outside the usual advance.
        val interestingCase = backwards || stalledWithSpeed || resetToStart ||
            fixedSampleActive || syncGroupName != null
        if (!interestingCase) return

        // Order sets priority when several cases hold: a stall wins over backwards, and a wrap
        // that lands at zero reports as backwards rather than reset.
        val reason = when {
            stalledWithSpeed -> "time_stopped_while_speed"
            backwards -> "time_back_or_loop"
            resetToStart -> "time_reset_to_start"
            fixedSampleActive -> "fixed_sample_active"
            else -> "sync_group_member"
        }
        // The signature leaves out the thread and sync roles, so a change only in those does not
        // produce a new line.
        val signature = listOf(
            animationName,
            clipTag.orEmpty(),
            reason,
            stateBeforeAdvance.toString(),
            instance.state.toString(),
            formatTraceFloat(timeBeforeAdvance),
            formatTraceFloat(timeAfterAdvance),
            formatTraceFloat(effectiveSpeed),
            syncGroupName ?: "-",
            fixedSampleActive.toString(),
            context?.graphDefinition?.id?.toString() ?: ""
        ).joinToString("|")
        // Only log when the traced state changed since the last line
        if (signature == lastClipTimeSyncTraceSignature) return
        lastClipTimeSyncTraceSignature = signature
        logger.info(
            "[ClipTimeSyncTrace] node={} graph={} animation={} tag={} reason={} stateBefore={} stateAfter={} before={} after={} delta={} max={} effectiveSpeed={} animDelta={} fixedSample={} fixedAdvances={} syncGroup={} syncMethod={} syncRole={} instanceGroup={} instanceRole={} weight={} currentWeight={} thread={}",
            definition.id,
            context?.graphDefinition?.id ?: graphInstance.definition.id,
            animationName,
            clipTag ?: "-",
            reason,
            stateBeforeAdvance,
            instance.state,
            formatTraceFloat(timeBeforeAdvance),
            formatTraceFloat(timeAfterAdvance),
            formatTraceFloat(timeAfterAdvance - timeBeforeAdvance),
            formatTraceFloat(instance.maxLength),
            formatTraceFloat(effectiveSpeed),
            formatTraceFloat(updateContext.animationDeltaTime),
            fixedSampleActive,
            fixedSampleAdvancesTime,
            syncGroupName ?: "-",
            syncMethod,
            syncRole,
            instance.syncGroupName ?: "-",
            instance.syncRole,
            formatTraceFloat(instance.weight),
            formatTraceFloat(instance.currentWeight),
            Thread.currentThread().name
        )
    }

    private fun traceClipZeroLifecycle(
        context: GraphContext,
        instance: AnimationPlaybackInstance?,
        data: ActiveAnimationData
    ) {
        if (!DbeRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return
        // Only active lifecycle data with weight at or below 0.0001 is traced; the negated
        // comparison also skips a NaN weight.
        if (!data.active || !(data.weight <= 0.0001f)) return
        val relevant = animationName.contains("sprint", ignoreCase = true) ||
            clipTag?.contains("sprint", ignoreCase = true) == true ||
            data.name.contains("sprint", ignoreCase = true)
        if (!relevant) return

        // The instance may be null, so absent weights are recorded as 0 and the state as the text
        // "null", keeping the signature stable until an instance appears.
        val signature = listOf(
            animationName,
            clipTag.orEmpty(),
            instance?.state.toString(),
            data.phase,
            String.format("%.3f", data.elapsed),
            String.format("%.3f", data.progress),
            String.format("%.3f", instance?.weight ?: 0f),
            String.format("%.3f", instance?.currentWeight ?: 0f)
        ).joinToString("|")
        // Only log when the traced state changed since the last line
        if (signature == lastClipZeroLifecycleTraceSignature) return
        lastClipZeroLifecycleTraceSignature = signature
        logger.info(
            "[ClipZeroLifecycleTrace] node={} graph={} animation={} tag={} dataName={} state={} active={} phase={} lifecycleWeight={} instanceWeight={} currentWeight={} time={} length={} progress={} inTime={} outTime={} mode={} loop={} sourceThread={}",
            definition.id,
            graphInstance.definition.id,
            animationName,
            clipTag ?: "-",
            data.name,
            instance?.state ?: "-",
            data.active,
            data.phase,
            String.format("%.3f", data.weight),
            String.format("%.3f", instance?.weight ?: 0f),
            String.format("%.3f", instance?.currentWeight ?: 0f),
            String.format("%.3f", instance?.typedTime ?: 0f),
            String.format("%.3f", instance?.maxLength ?: 0f),
            String.format("%.3f", data.progress),
            String.format("%.3f", inTransitionTime),
            String.format("%.3f", outTransitionTime),
            playbackMode,
            instance?.effectiveLoop ?: "-",
            Thread.currentThread().name
        )
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(ClipNode::class.java)
    }
}
