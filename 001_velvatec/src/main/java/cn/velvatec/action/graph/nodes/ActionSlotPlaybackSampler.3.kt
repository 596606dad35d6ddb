package cn.velvatec.action.graph.nodes

import cn.velvatec.DbeCore
import cn.velvatec.action.notifications.runtime.ActionMarkerGraphRuntime
import cn.velvatec.action.notifications.runtime.ActionMarkerPresetExecutor
import cn.velvatec.action.notifications.runtime.ActionNotifyGraphRuntime
import cn.velvatec.action.runtime.blueprint.ActionMarkerGraphBlueprintExecutor
import cn.velvatec.action.runtime.blueprint.ActionNotifyGraphBlueprintExecutor
import cn.velvatec.action.runtime.playback.ActionPlaybackManager
import cn.velvatec.action.runtime.playback.ActionPlaybackMode
import cn.velvatec.action.runtime.playback.ActionReactionTableRuntime
import cn.velvatec.action.runtime.playback.ActionSlotPlaybackRequest
import cn.velvatec.action.runtime.playback.PlaybackInstanceId
import cn.velvatec.action.runtime.timeline.ActionAnimationSequence
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation_graph.AnimationFlowTrace
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.nodes.ClipExternalBinding
import cn.velvatec.animation_graph.nodes.ClipNode
import cn.velvatec.animation_graph.nodes.resolveClipSourceModelIndex
import cn.velvatec.gas.ability.AbilityHost
import cn.velvatec.model.ModelIndex
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import java.util.UUID

/**
 * Clip node whose clip comes from an action asset rather than a fixed animation. The asset is
 * resolved by pack and action id, from the slot playback request when one is set and from node
 * parameters otherwise.
 */
open class ActionSlotPlaybackSampler : ClipNode() {
    internal var slotPlaybackRequest: ActionSlotPlaybackRequest? = null
    private var preserveCurrentBindingForSlotReplacement: Boolean = false
    private val actionLogger = DbeCore.logger("ActionSlotSampler")

    private var playbackInstanceId: PlaybackInstanceId? = null
    private var playbackInstanceOwner: java.lang.ref.WeakReference<Any>? = null
    private var resolvedPackId: String = ""
    private var resolvedActionId: String = ""
    private var loadedAssetRevision: Long = Long.MIN_VALUE
    private var runtimeSide: String = "UNKNOWN"
    private var runtimeEntity: String = "unknown"
    private var clockSyncSessionId: Long = 0L
    private var lastClockSyncServerTick: Long = Long.MIN_VALUE
    private var lastClockSyncSignature: String = ""
    private var actionClockDiscontinuityRevision: Long = 0L
    private var lastSynchronizedActionCycle: Long = Long.MIN_VALUE
    private var pendingSequenceSampleDiscontinuity: Boolean = false
    private var externalBinding: ClipExternalBinding? = null
    private var boundResolvedSegmentAnimations: Map<UUID, String> = emptyMap()
    private var terminalFailureResolvedSegmentAnimations: Map<UUID, String> = emptyMap()
    private var terminalBindingResolutionFailure: Boolean = false
    private var animationSequence: ActionAnimationSequence? = null
    private var actionRootMotionModelIndex: ModelIndex? = null

    companion object {
    }

    /**
     * Resolves the clip binding for the requested action. The current binding is reused while its
     * playback instance is still active; otherwise the asset is loaded again and a new playback
     * instance is prepared. Returns null when the action can't be loaded or bound.
     */
    override fun resolveExternalBinding(context: GraphContext): ClipExternalBinding? {
        val requestedPackId = slotPlaybackRequest?.packId
            ?: stringParameter(context, "packId", "pack_id").ifBlank { "default" }
        val requestedActionId = slotPlaybackRequest?.actionId
            ?: stringParameter(context, "actionId", "action_id")
        runtimeSide = if (context.animatable.animLevel?.isClientSide == true) "CLIENT" else "SERVER"
        runtimeEntity = (context.animatable.animatable as? Entity)?.stringUUID ?: "non_entity"

        if (requestedActionId.isBlank()) {
            if (!preserveCurrentBindingForSlotReplacement) {
                // An empty action id drops the current playback unless a slot replacement asks to
                // keep the current binding.
                interruptAndClearRuntimeState()
            }
            actionLogger.error(
                "[ActionRuntime] load_failed side={} entity={} node={} pack={} reason=empty_action_id",
                runtimeSide,
                runtimeEntity,
                definition.id,
                requestedPackId
            )
            return null
        }

        val requestedResolvedSegmentAnimations =
            slotPlaybackRequest?.resolvedSegmentAnimations.orEmpty()
        // The official revision is part of the binding identity. When the stored asset changes
        // revision, the current binding is no longer reused and the asset is loaded again.
        val currentAssetRevision = ActionAssetStorage.officialRevision(
            requestedPackId,
            requestedActionId
        )
        // This checks that the earlier playback instance is still held by the manager. The owner
        // is weakly referenced, so a collected owner reads as null here.
        val playbackState = ActionPlaybackManager.containsAction(
            playbackInstanceOwner?.get(),
            playbackInstanceId
        )
        val sameResolution = isCurrentActionSlotBinding(
            playbackState,
            requestedPackId,
            requestedActionId,
            currentAssetRevision,
            resolvedPackId,
            resolvedActionId,
            loadedAssetRevision
        )

        if (isCurrentActionSlotRequestBinding(
                sameResolution,
                boundResolvedSegmentAnimations,
                requestedResolvedSegmentAnimations
            )
        ) {
            // Only a binding whose session still exists is reused. Without a session, execution
            // falls through and the action is resolved again.
            externalBinding?.takeIf { session != null }?.let { return it }
        }

        if (isRepeatedTerminalActionResolution(
                previousTerminalFailure = terminalBindingResolutionFailure,
                requestedPackId = requestedPackId,
                requestedActionId = requestedActionId,
                requestedRevision = currentAssetRevision,
                terminalFailurePackId = resolvedPackId,
                terminalFailureActionId = resolvedActionId,
                terminalFailureRevision = loadedAssetRevision
            ) &&
            terminalFailureResolvedSegmentAnimations == requestedResolvedSegmentAnimations
        ) {
            // This exact request already failed for this revision; don't load or log it again.
            return null
        }

        // From here the request counts as a new attempt. The ids and revision are stored before
        // loading, so a failure below records which request failed. The repeated-failure check
        // above compares against these values.
        terminalBindingResolutionFailure = false
        if (!preserveCurrentBindingForSlotReplacement) {
            interruptAndClearRuntimeState()
        }
        // A copy is stored so later changes to the request's map can't make a failed request look
        // different, or look the same.
        terminalFailureResolvedSegmentAnimations = requestedResolvedSegmentAnimations.toMap()
        resolvedPackId = requestedPackId
        resolvedActionId = requestedActionId
        loadedAssetRevision = currentAssetRevision

        // A thrown error and a missing official asset both mark the failure as terminal, so the
        // same request is not loaded again until its id, revision or resolved animations change.
        val loadedAsset = runCatching {
            ActionAssetStorage(resolvedPackId).readOfficial(resolvedActionId).getOrThrow()
        }.getOrElse { throwable ->
            terminalBindingResolutionFailure = true
            actionLogger.error(
                "[ActionRuntime] load_failed side={} entity={} node={} pack={} action={} reason={}",
                runtimeSide,
                runtimeEntity,
                definition.id,
                resolvedPackId,
                resolvedActionId,
                throwable.message ?: throwable::class.simpleName
            )
            return null
        }
            ?: run {
                terminalBindingResolutionFailure = true
                actionLogger.error(
                    "[ActionRuntime] load_failed side={} entity={} node={} pack={} action={} reason=official_asset_missing",
                    runtimeSide,
                    runtimeEntity,
                    definition.id,
                    resolvedPackId,
                    resolvedActionId
                )
                return null
            }
        if (!loadedAsset.tagRules.isEmpty() &&
            DbeRuntimeDiagnostics.actionTraceEnabled() &&
            actionLogger.isInfoEnabled
        ) {
            actionLogger.info(
                "[ActionTagRule] event=loaded side={} entity={} pack={} action={} sections={}",
                runtimeSide,
                runtimeEntity,
                resolvedPackId,
                resolvedActionId,
                loadedAsset.tagRules.sections.size
            )
        }
        // A non-blank slot id on the request overrides the asset's own slot id. A blank or absent
        // one keeps the asset's slot id.
        val asset = slotPlaybackRequest?.slotId
            ?.takeIf(String::isNotBlank)
            ?.let { requestedSlotId -> loadedAsset.copy(slotId = requestedSlotId) }
            ?: loadedAsset
        val authorableAsset = asset

        // Actions that use a reaction table only know their final clip once it is resolved, so
        // their authored blend timeline is scaled to the resolved clip length further below.
        val usesReactionTable = authorableAsset.segments.any { it.usesReactionTable }
        // Scaling the authored blend timeline applies only to actions with at least one
        // reaction-table segment.
        val blendTimelineOnlyAuthoredLength = usesReactionTable
        // Authored blend length: the latest finite, positive end key of the blend and its bone curves.
        val authoredRelevantTime = authorableAsset.let { action ->
            val candidates = mutableListOf<Double>()
            action.blend.keys.lastOrNull()?.let { candidates += it.time }
            action.blend.boneCurves.forEach { curve ->
                curve.keys.lastOrNull()?.let { candidates += it.time }
            }
            // Non-finite and non-positive end times are ignored. For example, blend end 1.5 with
            // curve ends 2.0 and NaN gives 2.0. With no usable key the result is null, and the
            // blend is reconciled instead of scaled.
            candidates.filter { it.isFinite() && it > 0.0 }.maxOrNull()
        }

        // Apply the reaction-table animations resolved for this request to the segments.
        val resolvedActionAsset = ActionReactionTableRuntime.applyResolved(
            asset = asset,
            resolvedSegmentAnimations = requestedResolvedSegmentAnimations
        ).getOrElse { throwable ->
            terminalBindingResolutionFailure = true
            actionLogger.error(
                "[ActionRuntime] load_failed side={} entity={} node={} pack={} action={} reason={}",
                runtimeSide,
                runtimeEntity,
                definition.id,
                resolvedPackId,
                resolvedActionId,
                throwable.message ?: "reaction_segment_unresolved"
            )
            return null
        }

        val segments = resolvedActionAsset.segments
        // An action with no segments after resolution has nothing to sample. It is treated as a
        // terminal failure, and the log is only written when flow tracing is on.
        if (segments.isEmpty()) {
            terminalBindingResolutionFailure = true
            if (AnimationFlowTrace.enabled()) {
                actionLogger.debug(
                    "[ActionRuntime] no_animation_segment side={} entity={} node={} pack={} action={}",
                    runtimeSide,
                    runtimeEntity,
                    definition.id,
                    resolvedPackId,
                    resolvedActionId
                )
            }
            return null
        }
        val currentModelIndex = context.modelController.model?.index
        val modelResolution = resolveClipSourceModelIndex(
            modelIndex = null,
            modelId = resolvedActionAsset.model.modelId,
            modelType = resolvedActionAsset.model.modelType,
            currentModelIndex = currentModelIndex
        )
        val modelIndex = modelResolution.modelIndex
        // A model that can't be resolved is not marked terminal, so the load is tried again on the
        // next resolution.
        if (modelIndex == null) {
            actionLogger.error(
                "[ActionRuntime] load_failed side={} entity={} node={} pack={} action={} model={} reason={}",
                runtimeSide,
                runtimeEntity,
                definition.id,
                resolvedPackId,
                resolvedActionId,
                resolvedActionAsset.model.modelId,
                modelResolution.error ?: "model_missing"
            )
            return null
        }

        val animationSet = AnimationClipSet.getOrEmpty(modelIndex)
        // Segment lengths come from the resolved model's clip set, so the sequence length depends
        // on which model was found.
        val sequence = ActionAnimationSequence.resolve(segments) { animationName ->
            resolveAnimationLength(animationSet, animationName)
        }.getOrElse { throwable ->
            actionLogger.error(
                "[ActionRuntime] load_failed side={} entity={} node={} pack={} action={} model={} reason={}",
                runtimeSide,
                runtimeEntity,
                definition.id,
                resolvedPackId,
                resolvedActionId,
                resolvedActionAsset.model.modelId,
                throwable.message ?: "animation_sequence_invalid"
            )
            return null
        }
        val runtimeAsset = resolvedActionAsset.copy(
            // Fit the timelines to the resolved sequence length. Reaction-table actions scale their
            // authored blend timeline when possible and reconcile it otherwise.
            blend = if (blendTimelineOnlyAuthoredLength && authoredRelevantTime != null) {
                // If scaling gives no result, the blend is reconciled to the sequence length
                // instead. For example, an authored blend ending at 2.0 over a resolved sequence
                // of 3.0 would be scaled rather than cut.
                resolvedActionAsset.blend.withScaledTimeline(authoredRelevantTime, sequence.length)
                    ?: resolvedActionAsset.blend.withReconciledTimelineLength(sequence.length)
            } else {
                resolvedActionAsset.blend.withReconciledTimelineLength(sequence.length)
            },
            rootMotion = resolvedActionAsset.rootMotion.withReconciledTimelineLength(sequence.length),
            headLook = resolvedActionAsset.headLook.withReconciledTimelineLength(sequence.length),
            camera = resolvedActionAsset.camera.withReconciledTimelineLength(sequence.length)
        )
        val firstSegment = sequence.segments.first()
        val playbackMode = if (getBooleanParameter("loop", false, context)) {
            ActionPlaybackMode.LOOP
        } else {
            ActionPlaybackMode.ONCE
        }
        val playRate = resolvePlayRate(context)
        // The clock sync state starts fresh for every newly prepared instance, so no sync data
        // from the previous action carries over.
        clockSyncSessionId = 0L
        lastClockSyncServerTick = Long.MIN_VALUE
        lastClockSyncSignature = ""
        actionClockDiscontinuityRevision = 0L

        // The playback owner falls back to the animatable wrapper when there is no underlying
        // animatable object.
        val ownerReference = context.animatable.animatable ?: context.animatable
        runCatching {
            // Notify, marker and window-effect runtimes get a source entity only on a server
            // level. On the client and for non-entities, empty runtimes are used.
            val serverEntity = (context.animatable.animatable as? Entity)
                ?.takeIf { it.level() is ServerLevel }
            val hostExecutor = createActionWindowEffectExecutor(serverEntity)
            val instanceId = ActionPlaybackManager.prepareAction(
                owner = ownerReference,
                action = runtimeAsset,
                actionLength = sequence.length,
                packId = resolvedPackId,
                sequence = sequence,
                modelIndex = modelIndex,
                mode = playbackMode,
                playRate = playRate,
                startingSectionName = slotPlaybackRequest?.startingSectionName,
                notifyRuntime = serverEntity?.let { actionEntity ->
                    ActionNotifyGraphRuntime(
                        executor = ActionNotifyGraphBlueprintExecutor(
                            packId = resolvedPackId,
                            actionId = resolvedActionId,
                            source = actionEntity,
                            requestId = slotPlaybackRequest?.requestId.orEmpty(),
                            onConfirmedHonoredHit = hostExecutor::onConfirmedHit
                        )
                    )
                } ?: ActionNotifyGraphRuntime(),
                markerRuntime = serverEntity?.let { actionEntity ->
                    // Marker presets resolve against the entity as an AbilityHost, when it is one.
                    ActionMarkerGraphRuntime(
                        executor = ActionMarkerPresetExecutor.forHost(
                            host = actionEntity as? AbilityHost,
                            arbitraryGraphExecutor = ActionMarkerGraphBlueprintExecutor(
                                packId = resolvedPackId,
                                actionId = resolvedActionId,
                                source = actionEntity
                            )
                        )
                    )
                } ?: ActionMarkerGraphRuntime(),
                windowEffectRuntime = hostExecutor
            )
            instanceId
        }.onFailure { throwable ->
            actionLogger.error(
                "[ActionRuntime] load_failed side={} entity={} node={} pack={} action={} reason={}",
                runtimeSide,
                runtimeEntity,
                definition.id,
                resolvedPackId,
                resolvedActionId,
                throwable.message ?: throwable::class.simpleName
            )
            // A failed prepare leaves the instance id and owner as they were. The resolved ids and
            // revision are already updated at this point, but the failure is not marked terminal.
            return null
        }.onSuccess { instanceId ->
            playbackInstanceOwner = java.lang.ref.WeakReference(ownerReference)
            playbackInstanceId = instanceId
            // The sequence bound when the instance was prepared.
            animationSequence = sequence
            // This stores the resolved animations actually bound, which later decide whether the
            // binding can be reused.
            boundResolvedSegmentAnimations = requestedResolvedSegmentAnimations.toMap()
            // A new instance has not synchronized any action cycle yet.
            lastSynchronizedActionCycle = Long.MIN_VALUE
            pendingSequenceSampleDiscontinuity = false
            // Root motion uses the model bound for playback.
            actionRootMotionModelIndex = modelIndex
        }

        // The clip sampler starts on the first segment's animation.
        return ClipExternalBinding(
            animationName = firstSegment.animationName,
            modelId = resolvedActionAsset.model.modelId,
            modelType = resolvedActionAsset.model.modelType
        ).also { externalBinding = it }
    }
}
