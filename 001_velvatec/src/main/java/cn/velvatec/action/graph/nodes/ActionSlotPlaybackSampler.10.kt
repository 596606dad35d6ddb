package cn.velvatec.action.graph.nodes

import cn.velvatec.DbeCore
import cn.velvatec.action.runtime.playback.ActionPlaybackFrameKey
import cn.velvatec.action.runtime.playback.ActionPlaybackSession
import cn.velvatec.action.runtime.playback.PlaybackInstanceId
import cn.velvatec.action.runtime.timeline.ActionAnimationSequence
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.nodes.ClipExternalBinding
import cn.velvatec.animation_graph.nodes.ClipNode
import java.util.ArrayDeque

open class ActionSlotPlaybackSampler : ClipNode() {
    private var lastActionPoseSampleFailureSignature: String = ""
    private val actionLogger = DbeCore.logger("ActionSlotSampler")
    private var playbackInstanceId: PlaybackInstanceId? = null
    private var resolvedPackId: String = ""
    private var resolvedActionId: String = ""
    private var runtimeSide: String = "UNKNOWN"
    private var runtimeEntity: String = "unknown"
    /**
     * Long.MIN_VALUE means no cycle has been synchronized yet, so the first cycle seen is not
     * treated as a cycle change.
     */
    private var lastSynchronizedActionCycle = Long.MIN_VALUE
    private var lastSynchronizedPlaybackInstanceId: PlaybackInstanceId? = null
    private var pendingSequenceSampleDiscontinuity = false
    private var fallbackPlaybackFrameSequence = 0L
    private var actionPlaybackSequence = 0L
    private var externalBinding: ClipExternalBinding? = null
    private var animationSequence: ActionAnimationSequence? = null
    private var lastActionSectionJumpTargetTime: Double? = null
    private val pendingActionTimeJumps = ArrayDeque<PendingActionTimeJump>()
    /**
     * Lock object guarding pendingActionTimeJumps.
     */
    private val pendingActionTimeJumpLock = Any()

    /**
     * Binds the sequence sample at actionTime to this node's clip. Returns false when there is no
     * sequence, session or snapshot, or when binding fails. Continuity state is recorded only
     * after a successful bind.
     */
    private fun synchronizeSequenceSample(context: GraphContext, actionTime: Double): Boolean {
        val sequence = animationSequence ?: return false
        val session = this.session ?: return false
        val snapshot = session.snapshot() ?: return false
        val actionCycle = snapshot.cycle
        val instanceId = playbackInstanceId
        // A new playback instance or a new action cycle breaks sample continuity.
        val discontinuity = pendingSequenceSampleDiscontinuity ||
            lastSynchronizedPlaybackInstanceId != instanceId ||
            (
                lastSynchronizedActionCycle != Long.MIN_VALUE &&
                    actionCycle != lastSynchronizedActionCycle
                )
        // The animation name from the sampled segment, together with the session model's id and
        // type, selects the clip that is bound.
        val sample = sequence.sampleAt(actionTime)
        val externalBinding = ClipExternalBinding(
            sample.segment.animationName,
            this.session?.asset?.model?.modelId,
            this.session?.asset?.model?.modelType
        )
        val bound = bindExternalAnimationSample(
            context,
            externalBinding,
            currentPlaybackRequestToken(),
            sample.localTime,
            sample.holdingTail,
            discontinuity
        )
        if (!bound) {
            // Log each distinct failure only once.
            val failureSignature = listOf(
                playbackInstanceId,
                resolvedPackId,
                resolvedActionId,
                actionCycle,
                sample.segment.id,
                sample.segment.animationName,
                snapshot.status
            ).joinToString(":")
            if (failureSignature != lastActionPoseSampleFailureSignature) {
                lastActionPoseSampleFailureSignature = failureSignature
                actionLogger.warn(
                    "Action pose sample binding failed: side={} entity={} action={} animation={} time={}",
                    runtimeSide,
                    runtimeEntity,
                    resolvedActionId,
                    sample.segment.animationName,
                    formatTime(sample.localTime)
                )
            }
            return false
        }
        // These fields are updated only on success, so a failed bind leaves the discontinuity
        // pending and the next successful bind still reports it.
        this.externalBinding = externalBinding
        lastSynchronizedPlaybackInstanceId = instanceId
        lastSynchronizedActionCycle = actionCycle
        pendingSequenceSampleDiscontinuity = false
        return true
    }

    private fun currentActionPlaybackSequence(): Long = actionPlaybackSequence

    /**
     * The key combines physics tick, lifecycle frame and a fallback generation. When the lifecycle
     * frame is non-negative the generation is always 0.
     */
    private fun actionPlaybackFrameKey(context: UpdateContext): ActionPlaybackFrameKey {
        val lifecycleFrame = context.graphLifecycleFrame
        // Without a lifecycle frame, a local counter keeps frame keys distinct.
        val fallbackGeneration = if (lifecycleFrame >= 0L) {
            0L
        } else {
            // A negative lifecycle frame means there is no frame number, so each call takes a new
            // generation (1, 2, 3…). Two calls in the same tick then still get different keys.
            fallbackPlaybackFrameSequence += 1L
            fallbackPlaybackFrameSequence
        }
        return ActionPlaybackFrameKey(
            context.physicsTick,
            lifecycleFrame,
            fallbackGeneration
        )
    }

    /**
     * Four decimals in the default locale, e.g. 1.5 becomes "1.5000".
     */
    private fun formatTime(time: Double): String = String.format("%.4f", time)

    companion object

    private data class PendingActionTimeJump(
        val session: ActionPlaybackSession,
        val packId: String,
        val actionId: String,
        val requestSequence: Long,
        val requestToken: String,
        val targetTime: Double
    )
}
