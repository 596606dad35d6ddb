package cn.velvatec.action.graph.nodes

import cn.velvatec.action.asset.ActionBlendCurveKey
import cn.velvatec.action.runtime.playback.ActionDispatchRequest
import cn.velvatec.action.runtime.playback.ActionPlaybackManager
import cn.velvatec.action.runtime.playback.ActionPlaybackMode
import cn.velvatec.action.runtime.playback.ActionPlaybackSession
import cn.velvatec.action.runtime.playback.ActionPlaybackStatus
import cn.velvatec.action.runtime.playback.ActionSlotPlaybackRequest
import cn.velvatec.action.runtime.playback.PlaybackInstanceId
import cn.velvatec.action.runtime.timeline.ActionAnimationSequence
import cn.velvatec.animation_graph.data.ActiveAnimationData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.PlaybackRequestIdentity
import cn.velvatec.animation_graph.nodes.ClipExternalBinding
import cn.velvatec.animation_graph.nodes.ClipNode
import cn.velvatec.model.ModelIndex
import java.lang.ref.WeakReference
import java.util.UUID

open class ActionSlotPlaybackSampler : ClipNode() {
    private var slotPlaybackRequest: ActionSlotPlaybackRequest? = null
    private var pendingSlotDispatchRequest: ActionDispatchRequest? = null
    private var pendingSlotBindingRollback: ActionSlotBindingRollback? = null
    private var playbackInstanceId: PlaybackInstanceId? = null
    private var playbackInstanceOwner: WeakReference<Any?>? = null
    private var resolvedPackId: String = ""
    private var resolvedActionId: String = ""
    private var loadedAssetRevision: Long = Long.MIN_VALUE
    private var playbackAuthoritative: Boolean = false
    private var lastProgressBucket: Long = Long.MIN_VALUE
    private var lastProgressCycle: Long = Long.MIN_VALUE
    private var clockSyncSessionId: Long = 0L
    private var lastClockSyncServerTick: Long = Long.MIN_VALUE
    private var lastClockSyncSignature: String = ""
    private var lastAppliedClockSyncSessionId: Long = Long.MIN_VALUE
    private var lastAppliedClockDiscontinuityRevision: Long = Long.MIN_VALUE
    private var actionClockDiscontinuityRevision: Long = 0L
    private var lastSynchronizedActionCycle: Long = Long.MIN_VALUE
    private var lastSynchronizedPlaybackInstanceId: PlaybackInstanceId? = null
    private var pendingSequenceSampleDiscontinuity: Boolean = false
    private var localPlaybackSessionStartedNanoTime: Long = Long.MIN_VALUE
    private var lastStartedPlaybackRequest: PlaybackRequestIdentity? = null
    private var actionPlaybackSerial: Long = 0L
    private var actionPlaybackSequence: Long = 0L
    private val outgoingPlaybackInstanceIds = LinkedHashSet<PlaybackInstanceId>()
    private var externalBinding: ClipExternalBinding? = null
    private var boundResolvedSegmentAnimations: Map<UUID, String> = emptyMap()
    private var terminalFailureResolvedSegmentAnimations: Map<UUID, String> = emptyMap()
    private var bindingAnnounced: Boolean = false
    private var terminalBindingResolutionFailure: Boolean = false
    private var animationSequence: ActionAnimationSequence? = null
    private var actionRootMotionModelIndex: ModelIndex? = null

    // Restores the state captured before a slot request was prepared and removes
    // the transient instances started for it, except the one the rollback keeps.
    private fun rollbackPreparedSlotRequest(
        rollback: ActionSlotBindingRollback? = pendingSlotBindingRollback,
        transientInstanceIds: Collection<PlaybackInstanceId> = listOfNotNull(playbackInstanceId),
    ) {
        // Without a captured rollback there is nothing to restore, so the pending dispatch request
        // and the current instances stay as they are.
        if (rollback == null) {
            return
        }

        pendingSlotDispatchRequest = null
        // The current owner is preferred; the rollback's owner is only a fallback once the current
        // weak reference has been cleared or was never set.
        val candidateOwner = playbackInstanceOwner?.get() ?: rollback.playbackInstanceOwner?.get()
        // The instance the rollback restores as current is filtered out so it is not removed, and
        // toSet keeps a duplicated id from being removed twice.
        transientInstanceIds
            .filter { it != rollback.playbackInstanceId }
            .toSet()
            .forEach { candidateInstanceId ->
                ActionPlaybackManager.removeAction(
                    owner = candidateOwner,
                    instanceId = candidateInstanceId,
                )
                outgoingPlaybackInstanceIds.remove(candidateInstanceId)
                discardOutgoingSampleCache(candidateInstanceId)
            }
        // Every field captured in the rollback is written back, so a field added to the prepared
        // state must also be captured and restored here, or a failed request leaks it.
        slotPlaybackRequest = rollback.slotRequest
        boundResolvedSegmentAnimations = rollback.boundResolvedSegmentAnimations
        terminalFailureResolvedSegmentAnimations = rollback.terminalFailureResolvedSegmentAnimations
        resolvedPackId = rollback.resolvedPackId
        resolvedActionId = rollback.resolvedActionId
        loadedAssetRevision = rollback.loadedAssetRevision
        terminalBindingResolutionFailure = rollback.terminalBindingResolutionFailure
        playbackInstanceId = rollback.playbackInstanceId
        playbackInstanceOwner = rollback.playbackInstanceOwner
        externalBinding = rollback.externalBinding
        animationSequence = rollback.animationSequence
        actionRootMotionModelIndex = rollback.actionRootMotionModelIndex
        clockSyncSessionId = rollback.clockSyncSessionId
        lastClockSyncServerTick = rollback.lastClockSyncServerTick
        lastClockSyncSignature = rollback.lastClockSyncSignature
        lastAppliedClockSyncSessionId = rollback.lastAppliedClockSyncSessionId
        lastAppliedClockDiscontinuityRevision = rollback.lastAppliedClockDiscontinuityRevision
        actionClockDiscontinuityRevision = rollback.actionClockDiscontinuityRevision
        lastSynchronizedActionCycle = rollback.lastSynchronizedActionCycle
        lastSynchronizedPlaybackInstanceId = rollback.lastSynchronizedPlaybackInstanceId
        pendingSequenceSampleDiscontinuity = rollback.pendingSequenceSampleDiscontinuity
        localPlaybackSessionStartedNanoTime = rollback.localPlaybackSessionStartedNanoTime
        lastStartedPlaybackRequest = rollback.lastStartedPlaybackRequest
        actionPlaybackSerial = rollback.actionPlaybackSerial
        actionPlaybackSequence = rollback.actionPlaybackSequence
        // The request token is restored through replacePlaybackRequestToken instead of a plain
        // field write.
        replacePlaybackRequestToken(rollback.playbackRequestToken)
        playbackAuthoritative = rollback.playbackAuthoritative
        bindingAnnounced = rollback.bindingAnnounced
        lastProgressBucket = rollback.lastProgressBucket
        lastProgressCycle = rollback.lastProgressCycle
        // The rollback is cleared last, so a second call with the default argument does nothing.
        pendingSlotBindingRollback = null
    }

    /**
     * Outgoing tracking and its sample cache are always dropped for the retired id, but the
     * current binding is cleared only when that id is still the current instance.
     */
    protected fun clearRetiredSlotPlaybackBinding(instanceId: PlaybackInstanceId) {
        outgoingPlaybackInstanceIds.remove(instanceId)
        discardOutgoingSampleCache(instanceId)
        if (playbackInstanceId != instanceId) {
            return
        }

        playbackInstanceId = null
        playbackInstanceOwner = null
        slotPlaybackRequest = null
    }

    override fun controlsPlaybackSamplingExternally(): Boolean = true

    /**
     * The owner is held weakly; once it has been collected, the lookup is made with a null owner.
     */
    private fun getSession(): ActionPlaybackSession? =
        ActionPlaybackManager.resolveAction(playbackInstanceOwner?.get(), playbackInstanceId)

    override fun loopsByDefault(): Boolean = false

    /**
     * Playback counts as enabled only while the manager still resolves a session for the current
     * owner and instance.
     */
    override fun playbackEnabled(): Boolean = getSession() != null

    override fun resolveClipInTransitionTime(context: GraphContext, defaultValue: Float): Float = 0f

    override fun resolveClipOutTransitionTime(context: GraphContext, defaultValue: Float): Float = 0f

    override fun resolveCameraPlaybackWeight(context: GraphContext?): Float {
        // With no session the camera weight defaults to full strength.
        val session = getSession() ?: return 1f
        val snapshot = session.snapshot()
        return session.asset.camera
            .sampledWeight(snapshot.position, snapshot.animationLength)
            .toFloat()
    }

    override fun decoratePlaybackData(data: ActiveAnimationData): ActiveAnimationData {
        // Until both a pack and an action id have been resolved, the graph data passes through
        // untouched.
        if (resolvedPackId.isBlank() || resolvedActionId.isBlank()) {
            return data
        }

        // A non-blank slot id from the request wins over the asset's slot id; the request's id is
        // trimmed first, so whitespace alone falls through to the asset.
        val slotId = slotPlaybackRequest?.slotId?.trim()?.takeIf { it.isNotBlank() } ?: getSession()?.asset?.slotId.orEmpty()
        val slotGroupId = graphInstanceOrNull()
            ?.definition
            ?.actionSlots
            ?.runtimeGroupForSlot(slotId)
            ?.id
            .orEmpty()
        val binding = ActionPlaybackManager.resolveActionSnapshot(playbackInstanceOwner?.get(), playbackInstanceId)
        val snapshot = binding?.step?.snapshot
        // With no snapshot yet, the data is reported as an inactive, zero-weight action that still
        // carries its asset and slot ids, so consumers can identify the slot before playback
        // starts.
        if (binding == null || snapshot == null) {
            return data.copy(
                active = false,
                started = false,
                finished = false,
                exiting = false,
                assetSource = "action",
                assetId = resolvedActionId,
                blendWeight = 0f,
                activeBlendWeight = 0f,
                activeTransitionProgress = 0f,
                actionSlotId = slotId,
                actionSlotGroupId = slotGroupId,
                actionSlotLayerId = null,
                actionRequestToken = "",
            )
        }

        // READY is the only status treated as not started, so every other status, including
        // COMPLETED and INTERRUPTED, reports started = true; active then excludes only
        // INTERRUPTED, which leaves a completed action both active and exiting.
        val completed = snapshot.status == ActionPlaybackStatus.COMPLETED
        val interrupted = snapshot.status == ActionPlaybackStatus.INTERRUPTED
        val started = snapshot.status != ActionPlaybackStatus.READY
        // A death-pose hold keeps its pose through completion but is dropped when the action is
        // interrupted, so the blend weights below can hold at the end instead of fading out.
        val keepDeathPose =
            isDeathPoseHoldRequest(slotPlaybackRequest?.eventPayload) &&
                !interrupted
        val active = started && !interrupted
        val animationLength = snapshot.animationLength.toFloat().coerceAtLeast(0f)
        // Position is clamped into [0, animationLength] after the length itself is floored at
        // zero, so a negative or overrunning snapshot never yields a negative remaining time. For
        // example, length 40 and position 50 gives position 40, remaining 0 and progress 1.
        val position = snapshot.position.toFloat().coerceIn(0f, animationLength)
        // A zero-length animation reports progress 0 instead of dividing by zero.
        val normalizedProgress = if (animationLength > 0f) {
            (position / animationLength).coerceIn(0f, 1f)
        } else {
            0f
        }
        val exiting = completed || interrupted
        // The exit tick is the current playback sequence, set on every resolved snapshot, not only
        // on exiting ones.
        val exitingTick = currentActionPlaybackSequence()
        val blendWeight = binding.blendWeight.toFloat()
        val decoratedBlendWeight = resolveDeathPoseBlendWeight(
            keepDeathPose = keepDeathPose,
            sampledWeight = blendWeight,
            contributions = getSession()
                ?.asset
                ?.blend
                ?.resolvedKeys(snapshot.animationLength)
                .orEmpty()
                .asSequence()
                .filter { key ->
                    when (snapshot.status) {
                        // While interrupted, only keys whose span from tick to fade-out end
                        // contains the current position contribute; once completed, no key
                        // contributes; otherwise a key contributes until its fade-in has ended.
                        ActionPlaybackStatus.INTERRUPTED -> snapshot.position in key.tick..key.fadeOutEndTick
                        ActionPlaybackStatus.COMPLETED -> false
                        else -> snapshot.position <= key.fadeInEndTick
                    }
                }
                .map(ActionBlendCurveKey::tick)
                .asIterable(),
        )
        // Each bone curve goes through the same death-pose and key filtering as the main blend
        // weight, so the bone weights follow the same lifecycle.
        val boneBlendWeights = getSession()
            ?.asset
            ?.blend
            ?.boneCurves
            .orEmpty()
            .associate { curve ->
                val rawBoneWeight = curve.sample(snapshot.position, snapshot.animationLength).toFloat()
                curve.boneName to resolveDeathPoseBlendWeight(
                    keepDeathPose = keepDeathPose,
                    sampledWeight = rawBoneWeight,
                    contributions = curve.resolvedKeys(snapshot.animationLength)
                        .asSequence()
                        .filter { key ->
                            when (snapshot.status) {
                                ActionPlaybackStatus.INTERRUPTED -> snapshot.position in key.tick..key.fadeOutEndTick
                                ActionPlaybackStatus.COMPLETED -> false
                                else -> snapshot.position <= key.fadeInEndTick
                            }
                        }
                        .map(ActionBlendCurveKey::tick)
                        .asIterable(),
                )
            }
        // The playback instance id serves as the request token, so consumers can tell one playback
        // of the same action from the next.
        val instanceId = binding.instanceId.value.toString()

        return data.copy(
            active = active,
            started = started,
            finished = completed,
            exiting = exiting,
            exitTick = exitingTick,
            assetSource = "action",
            assetId = resolvedActionId,
            blendWeight = decoratedBlendWeight,
            boneBlendWeights = boneBlendWeights,
            position = position,
            remainingTime = (animationLength - position).coerceAtLeast(0f),
            normalizedProgress = normalizedProgress,
            loopMode = if (snapshot.mode == ActionPlaybackMode.LOOP) "loop" else "once",
            state = when {
                // Completed and interrupted are checked before active, because a completed action
                // is still active but has to report that it is exiting.
                completed || interrupted -> "exiting"
                active -> "playing"
                else -> "inactive"
            },
            lifecycleState = when {
                completed -> "action_finished"
                interrupted -> "action_interrupted"
                else -> ""
            },
            activeBlendWeight = 0f,
            activeTransitionProgress = 0f,
            actionSlotId = slotId,
            actionSlotGroupId = slotGroupId,
            actionSlotLayerId = null,
            actionRequestToken = instanceId,
        )
    }

}
