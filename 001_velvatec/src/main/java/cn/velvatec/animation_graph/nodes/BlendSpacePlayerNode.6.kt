package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.playback.controller.AnimationPlaybackState
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.definition.BlendSpaceDefinition
import cn.velvatec.animation_graph.definition.BlendSpaceSample
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.util.BlendSpaceSampleTimeSync
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class BlendSpacePlayerNode : NodeInstance() {
    private var blendSpaceDefinition: BlendSpaceDefinition? = null
    // 用于平滑的 X 坐标
    private var smoothedX: Float? = null
    // 用于平滑的 Y 坐标
    private var smoothedY: Float? = null
    private var sampleByIndex: Map<Int, BlendSpaceSample>? = null

    private val internalAnimationInstances = mutableMapOf<Int, AnimationPlaybackInstance>()
    private val internalSampleStates = mutableMapOf<Int, InternalSampleState>()
    private var outputSyncInstance: AnimationPlaybackInstance? = null
    private var outputSyncSourceSampleIndex: Int? = null
    private var lastInternalSampleSyncResult: BlendSpaceSampleTimeSync.AlignResult? = null
    private var lastSprintBlendSyncTraceKey: String? = null
    private val lastSprintSamplePlaybackTraceByKey = mutableMapOf<Int, String>()
    private var playSpeed = 1f
    private var syncGroupName: String? = null
    private var syncMethod: AnimationPlaybackInstance.SyncMethod = AnimationPlaybackInstance.SyncMethod.DO_NOT_SYNC
    private var syncRole: AnimationPlaybackInstance.SyncRole = AnimationPlaybackInstance.SyncRole.CAN_BE_LEADER
    private var overridePositionAsLeader = false
    private var syncMarkerNameRemap: Map<String, String> = emptyMap()

    private fun clearInternalSyncGroupBindings(context: GraphContext) {
        // Passing null as the binding clears each internal sample's group binding.
        internalAnimationInstances.values.forEach { instance ->
            refreshEffectiveSyncGroupBinding(context, instance, null)
        }
    }

    private fun refreshSyncMarkerNameRemap(context: GraphContext) {
        // All four parameter spellings are read and handed to the parser together.
        syncMarkerNameRemap = parseSyncMarkerNameRemap(
            getParameter("syncMarkerRemap", context),
            getParameter("sync_marker_remap", context),
            getParameter("mirrorMarkerRemap", context),
            getParameter("mirror_marker_remap", context),
        )
    }

    private fun refreshOutputSyncInstance(
        context: GraphContext,
        animationDeltaTime: Float,
        nodeWeight: Float,
    ): AnimationPlaybackInstance? {
        val effectiveBinding = resolveEffectiveSyncGroupBinding(
            syncGroupName,
            syncMethod,
            syncRole,
            overridePositionAsLeader,
            context,
        )
        // A null binding means the node takes no part in a sync group; the output instance is
        // cleared so it stops being registered externally.
        if (effectiveBinding == null) {
            clearOutputSyncInstance()
            return null
        }

        // Without a weighted sample to follow there is nothing to publish, so any existing output
        // instance is torn down rather than left registered with stale time.
        val primary = selectOutputSyncSampleInstance() ?: run {
            clearOutputSyncInstance()
            return null
        }
        val output = ensureOutputSyncInstance(context, primary)
        output.speed = primary.instance.speed
        output.loopOverride = primary.instance.loopOverride
        output.syncMarkerNameRemap = syncMarkerNameRemap
        output.maxLength = primary.instance.maxLength
        output.inTransitionTime = 0f
        output.outTransitionTime = 0f
        if (output.state == AnimationPlaybackState.IDLE) {
            output.start()
        }
        // The output instance copies the primary sample's playhead each tick, so its time and sync
        // state mirror that sample rather than advancing on their own.
        output.time = primary.instance.time
        output.graphPlaybackWeight = nodeWeight
        val previousSelfDriving = output.selfDriving
        // selfDriving is forced on only for this zero-scale tick so the instance updates itself
        // with the given delta, then restored so later callers see the previous mode.
        output.selfDriving = true
        output.physTick(0f, animationDeltaTime)
        output.selfDriving = previousSelfDriving
        output.copySyncPlaybackFrom(primary.instance)
        // Weight is set again after copySyncPlaybackFrom, which runs after the first assignment,
        // so the node weight is the value the sync group sees.
        output.graphPlaybackWeight = nodeWeight
        refreshEffectiveSyncGroupBinding(context, output, effectiveBinding)
        return output
    }

    private fun ensureOutputSyncInstance(
        context: GraphContext,
        primary: WeightedSampleInstance,
    ): AnimationPlaybackInstance {
        val existing = outputSyncInstance
        // The output instance is reused only while it follows the same sample index and the same
        // animation; a change in either rebuilds it so time and length come from the new source.
        if (
            existing != null &&
            outputSyncSourceSampleIndex == primary.sampleIndex &&
            existing.animIndex == primary.instance.animIndex
        ) {
            return existing
        }

        // The previous instance is unregistered before the replacement is created so the group
        // never holds two members for this node.
        clearOutputSyncInstance()
        // A new instance starts at weight 0 and is driven by its own tick; it carries a fixed
        // member id so the sync group sees the same member after rebuilds.
        return AnimationPlaybackInstance(context.animatable, primary.instance.animIndex).apply {
            speed = primary.instance.speed
            loopOverride = primary.instance.loopOverride
            syncMarkerNameRemap = this@BlendSpacePlayerNode.syncMarkerNameRemap
            weight = 0f
            selfDriving = true
            maxLength = primary.instance.maxLength
            syncMemberIdOverride = outputSyncMemberId()
            inTransitionTime = 0f
            outTransitionTime = 0f
        }.also { output ->
            outputSyncInstance = output
            outputSyncSourceSampleIndex = primary.sampleIndex
        }
    }

    private fun clearOutputSyncInstance() {
        // Every sync-related field is reset and the instance is unregistered from the controller's
        // external sync group, so a dropped instance leaves no callbacks or group membership
        // behind.
        outputSyncInstance?.let { instance ->
            instance.graphPlaybackWeight = 0f
            instance.onRefresh = null
            instance.onTimeAssigned = null
            instance.syncMemberIdOverride = null
            instance.syncMarkerNameRemap = emptyMap()
            instance.holder.animController.unregisterExternalSyncGroupInstance(instance)
            instance.syncGroupName = null
            instance.syncMethod = AnimationPlaybackInstance.SyncMethod.DO_NOT_SYNC
            instance.syncRole = AnimationPlaybackInstance.SyncRole.CAN_BE_LEADER
            instance.overridePositionWhenJoiningSyncGroupAsLeader = false
        }
        outputSyncInstance = null
        outputSyncSourceSampleIndex = null
    }

    private fun outputSyncMemberId(): String {
        // The id joins the graph definition id and this node's definition id, for example
        // "blendspace:locomotion:run" for graph "locomotion" and node "run", so it stays the same
        // for the node across rebuilds.
        return "blendspace:${graphInstance.definition.id}:${definition.id}"
    }

    private fun alignInternalSamplesAfterTick(isTeleporting: Boolean, preferredLeaderSampleIndex: Int? = null) {
        // On teleport the sample times are not aligned; each sample state forgets its previous
        // time and root motion so the next tick starts fresh without a jump.
        if (isTeleporting) {
            lastInternalSampleSyncResult = null
            internalSampleStates.values.forEach { state ->
                state.prevAnimTime = 0f
                state.hasInitializedTime = false
                state.lastRootMotion = RootMotionData.ZERO
            }
            return
        }

        val samples = activeInternalSyncSamples()
        // With no active samples the last alignment result is cleared so the trace does not report
        // a stale leader.
        if (samples.isEmpty()) {
            lastInternalSampleSyncResult = null
            return
        }

        val result = BlendSpaceSampleTimeSync.alignTimes(
            samples,
            preferredLeaderSampleId = preferredLeaderSampleIndex,
        )
        lastInternalSampleSyncResult = result
        // Only samples present in newTimes are moved; a null result leaves every sample's time
        // unchanged.
        result?.newTimes?.forEach { (sampleId, time) ->
            internalAnimationInstances[sampleId]?.time = time
        }
        traceSprintBlendSync(result, samples)
    }

    private fun traceSprintBlendSync(
        result: BlendSpaceSampleTimeSync.AlignResult?,
        samples: List<BlendSpaceSampleTimeSync.Sample>,
    ) {
        if (!DbeRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return
        val definition = blendSpaceDefinition ?: return
        val sampleAnimations = sampleByIndex ?: emptyMap()
        // The blend space counts as sprint-related if its id or any sample animation name contains
        // "sprint", in any case.
        val isSprintBlendSpace = definition.id.contains("sprint", ignoreCase = true) ||
            sampleAnimations.values.any { sample -> sample.animation.contains("sprint", ignoreCase = true) }
        if (!isSprintBlendSpace) return

        val outputSample = selectOutputSyncSampleInstance()
        val sampleSummary = samples.joinToString(",") { sample ->
            val animation = sampleAnimations[sample.sampleId]?.animation ?: "sample${sample.sampleId}"
            "${sample.sampleId}:$animation:w=${formatBlendTraceFloat(sample.weight)},l=${formatBlendTraceFloat(sample.length)},t=${formatBlendTraceFloat(sample.time)}"
        }
        val traceKey = listOf(
            result?.syncMode,
            result?.leaderId,
            outputSample?.sampleIndex,
            formatBlendTraceFloat(smoothedX),
            formatBlendTraceFloat(smoothedY),
            sampleSummary,
        ).joinToString("|")
        // The trace logs only when the key changes, so a steady blend prints once instead of every
        // frame.
        if (lastSprintBlendSyncTraceKey == traceKey) return
        lastSprintBlendSyncTraceKey = traceKey
        logger.info(
            "[SprintBlendSyncTrace] node={} blendSpace={} syncGroup={} method={} role={} mode={} leader={} output={} x={} y={} active={}",
            this.definition.id,
            definition.id,
            syncGroupName.orEmpty(),
            syncMethod,
            syncRole,
            result?.syncMode ?: "NONE",
            result?.leaderId,
            outputSample?.sampleIndex,
            formatBlendTraceFloat(smoothedX),
            formatBlendTraceFloat(smoothedY),
            sampleSummary,
        )
    }

    private fun traceSprintSamplePlayback(
        sampleIndex: Int,
        instance: AnimationPlaybackInstance,
        beforeState: AnimationPlaybackState,
        beforeTime: Float,
        sampleWeight: Float,
        nodeWeight: Float,
        effectiveSpeed: Float,
        animationDeltaTime: Float,
    ) {
        if (!DbeRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return
        val definition = blendSpaceDefinition ?: return
        if (!isSprintRelatedBlendSpace(definition)) return

        val animation = sampleByIndex?.get(sampleIndex)?.animation ?: "sample$sampleIndex"
        val afterTime = instance.typedTime
        val timeDelta = afterTime - beforeTime
        // A sample is flagged as possibly stuck when it has weight, the node has weight, speed and
        // delta are positive, yet time moved less than 1e-4.
        val possiblyStuck = sampleWeight > 1e-3f &&
            nodeWeight > 1e-3f &&
            effectiveSpeed > 0f &&
            animationDeltaTime > 0f &&
            kotlin.math.abs(timeDelta) < 1e-4f
        val traceKey = listOf(
            animation,
            beforeState,
            instance.state,
            formatBlendTraceFloat(sampleWeight),
            formatBlendTraceFloat(nodeWeight),
            formatBlendTraceFloat(beforeTime),
            formatBlendTraceFloat(afterTime),
            formatBlendTraceFloat(timeDelta),
            formatBlendTraceFloat(effectiveSpeed),
            formatBlendTraceFloat(animationDeltaTime),
            formatBlendTraceFloat(instance.maxLength),
            instance.effectiveLoop,
            possiblyStuck,
        ).joinToString("|")
        // Playback traces are keyed by sample index so each sample logs only when its own summary
        // changes.
        if (lastSprintSamplePlaybackTraceByKey[sampleIndex] == traceKey) return
        lastSprintSamplePlaybackTraceByKey[sampleIndex] = traceKey

        logger.info(
            "[SprintSamplePlaybackTrace] node={} blendSpace={} sample={} animation={} beforeState={} afterState={} weight={} nodeWeight={} beforeTime={} afterTime={} timeDelta={} length={} loop={} playSpeed={} effectiveSpeed={} deltaTime={} stuck={}",
            this.definition.id,
            definition.id,
            sampleIndex,
            animation,
            beforeState,
            instance.state,
            formatBlendTraceFloat(sampleWeight),
            formatBlendTraceFloat(nodeWeight),
            formatBlendTraceFloat(beforeTime),
            formatBlendTraceFloat(afterTime),
            formatBlendTraceFloat(timeDelta),
            formatBlendTraceFloat(instance.maxLength),
            instance.effectiveLoop,
            formatBlendTraceFloat(playSpeed),
            formatBlendTraceFloat(effectiveSpeed),
            formatBlendTraceFloat(animationDeltaTime),
            possiblyStuck,
        )
    }

    private fun traceSprintSampleEvaluate(
        sampleIndex: Int,
        instance: AnimationPlaybackInstance,
        phase: String,
        poseBones: Int,
    ) {
        if (!DbeRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return
        val definition = blendSpaceDefinition ?: return
        if (!isSprintRelatedBlendSpace(definition)) return

        val animation = sampleByIndex?.get(sampleIndex)?.animation ?: "sample$sampleIndex"
        val traceKey = listOf(
            phase,
            animation,
            instance.state,
            formatBlendTraceFloat(instance.currentWeight),
            formatBlendTraceFloat(instance.typedTime),
            formatBlendTraceFloat(instance.maxLength),
            poseBones,
        ).joinToString("|")
        // Negative keys keep evaluate traces apart from the playback traces of the same sample
        val key = -sampleIndex - 1
        if (lastSprintSamplePlaybackTraceByKey[key] == traceKey) return
        lastSprintSamplePlaybackTraceByKey[key] = traceKey

        logger.info(
            "[SprintSampleEvaluateTrace] node={} blendSpace={} sample={} animation={} phase={} state={} weight={} time={} length={} poseBones={}",
            this.definition.id,
            definition.id,
            sampleIndex,
            animation,
            phase,
            instance.state,
            formatBlendTraceFloat(instance.currentWeight),
            formatBlendTraceFloat(instance.typedTime),
            formatBlendTraceFloat(instance.maxLength),
            poseBones,
        )
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(BlendSpacePlayerNode::class.java)
    }
}
