/*
 * Plays actions in one named animation-graph slot. It takes playback requests queued per
 * controller and slot id, and it lets the inherited sampler play only after it has accepted one of
 * those requests. onInitialize registers the node as a receiver. onUpdate polls and authorizes
 * each request, then prepares it and restarts playback, and it rolls all of this back when any
 * step rejects the request. Both evaluation entry points end in composeSlotOutput, which feeds the
 * sampled bundle through a per-owner ActionSlotRuntime that replaces, completes and retires
 * playback instances. ownedInstanceIds tracks those instances so that releasing the runtime can
 * remove their actions.
 */
package cn.velvatec.action.graph.nodes

import cn.velvatec.action.asset.ActionSlotConfiguration
import cn.velvatec.action.graph.composition.ActionSlotPoseComposer
import cn.velvatec.action.graph.data.ActionPoseBundle
import cn.velvatec.action.graph.support.collectInvalidActionSlotInstanceIds
import cn.velvatec.action.graph.support.neutralizeInvalidActionSlotOutput
import cn.velvatec.action.graph.support.resolveActionSlotRuntimeGroupId
import cn.velvatec.action.runtime.playback.ActionPlaybackManager
import cn.velvatec.action.runtime.playback.ActionSlotPlaybackRequest
import cn.velvatec.action.runtime.playback.ActionSlotPlaybackRequests
import cn.velvatec.action.runtime.playback.ActionSlotRuntime
import cn.velvatec.action.runtime.playback.PlaybackInstanceId
import cn.velvatec.action.runtime.sync.ActionSlotPlaybackRequestCancelSyncPayload
import cn.velvatec.action.runtime.sync.S2CActionMappedInputResultPayload
import cn.velvatec.action.trigger.input.ActionInputPredictionRuntime
import cn.velvatec.animation_graph.data.ActiveAnimationData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.GraphUpdateMode
import cn.velvatec.animation_graph.execution.PlaybackRequestIdentity
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.integration.GraphAnimationController
import cn.velvatec.animation_graph.nodes.ClipExternalBinding
import com.google.gson.JsonPrimitive
import java.lang.ref.WeakReference
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID
import net.minecraft.world.entity.Entity
import org.slf4j.LoggerFactory

class ActionSlotNode : ActionSlotPlaybackSampler() {
    private val slotLogger = LoggerFactory.getLogger(ActionSlotNode::class.java)
    /**
     * Read once from the slotId or slot_id parameter, in that order, and trimmed; it is empty when
     * neither is non-blank. It keys the request queue, the request identity source and the
     * standalone slot passed to the configuration.
     */
    private var configuredSlotId: String = ""
    /**
     * While false, updates only copy the weight and no external binding is resolved. It is reset
     * when the node goes inactive.
     */
    private var hasAcceptedRequest = false
    /**
     * Held weakly so the node does not keep the controller alive; with no controller, onUpdate
     * never polls.
     */
    private var controllerReference: WeakReference<GraphAnimationController>? = null
    private var runtimeOwnerReference: WeakReference<Any>? = null
    /**
     * This and slotRuntime are cached together with runtimeOwnerReference; ensureSlotRuntime
     * rebuilds all three when the owner or configuration changes.
     */
    private var runtimeConfiguration: ActionSlotConfiguration? = null
    private var slotRuntime: ActionSlotRuntime? = null
    /**
     * Instances this node's runtime has taken on. Each is removed when retired, and every
     * remaining one is removed from the owner on release.
     */
    private val ownedInstanceIds = LinkedHashSet<PlaybackInstanceId>()
    // Set while onUpdateEvaluate delegates, so the nested onEvaluate does not compose the slot output twice.
    private var slotUpdateEvaluationDelegating = false

    override fun onInitialize(context: GraphContext) {
        configuredSlotId = literalString("slotId", "slot_id").trim()
        super.onInitialize(context)
        // Without a controller the node registers no receiver and never receives requests.
        val controller = context.animController.graphAnimationController ?: return
        controllerReference = WeakReference(controller)
        ActionSlotPlaybackRequests.registerReceiver(controller, configuredSlotId)
        val entity = context.animatable.animatable as? Entity
        // On the client, requests already deferred for this entity's UUID are attached to this
        // controller.
        if (context.animatable.animLevel?.isClientSide == true) {
            entity?.uuid?.let { entityId ->
                ActionSlotPlaybackRequests.attachDeferredClientRequests(entityId, controller)
            }
        }
    }

    override fun onUpdate(context: UpdateContext) {
        val isolatedContext = isolateActionSlotPlaybackContext(context)
        // A request is taken only by an advancing update: the sampler begins playback in no other
        // mode, so one taken by a graph switch's warmup (REUSE) would be lost.
        val request = controllerReference?.get()
            ?.takeIf { context.updateMode == GraphUpdateMode.ADVANCE }
            ?.let { controller -> ActionSlotPlaybackRequests.poll(controller, configuredSlotId) }
        if (request != null) {
            val owner = context.graphContext?.animatable?.animatable
            val entity = owner as? Entity
            val side = when (context.graphContext?.animatable?.animLevel?.isClientSide) {
                true -> "CLIENT"
                false -> "SERVER"
                null -> "UNKNOWN"
            }
            // A request matching the active one does not restart playback; the node just continues
            // in its current state.
            if (matchesActiveSlotRequest(request)) {
                if (hasAcceptedRequest) {
                    super.onUpdate(isolatedContext)
                } else {
                    accumulateUpdateContribution(isolatedContext)
                }
                return
            }
            val graphContext = context.graphContext
            // Authoritative only on a server level. A null graph context skips authorization and
            // falls through to the preparation-failed path below, because
            // prepareAcceptedSlotRequest is never called.
            if (
                graphContext != null &&
                !authorizeSlotRequest(
                    request,
                    owner = graphContext.animatable.animatable,
                    authoritative = graphContext.animatable.animLevel?.isClientSide == false
                )
            ) {
                graphContext.animatable.animatable
                    .reportRequestFailure(request, reason = "preparation_rejected")
                if (hasAcceptedRequest) {
                    super.onUpdate(isolatedContext)
                } else {
                    accumulateUpdateContribution(isolatedContext)
                }
                return
            }
            // Both the flag and the previously accepted request are kept so that any later
            // rejection can restore them exactly.
            val previouslyAcceptedRequest = hasAcceptedRequest
            val previousRequest = acceptSlotRequest(request)
            hasAcceptedRequest = true
            // Playback restarts with an identity that combines the slot id and the request
            // sequence, for example source "action_slot:upper" with sequence 7.
            if (graphContext != null && prepareAcceptedSlotRequest(graphContext, previousRequest)) {
                super.onUpdate(
                    isolatedContext.copy(
                        playbackRestart = true,
                        playbackRequestIdentity = PlaybackRequestIdentity(
                            source = "action_slot:$configuredSlotId",
                            sequence = request.sequence
                        )
                    )
                )
                // The sampler can reject during the restarted update. The failure is then
                // reported, the prior request is restored, and the update runs again under the
                // restored state, so super.onUpdate can run twice in one tick.
                if (consumeSlotRequestExecutionRejected()) {
                    graphContext.animatable.animatable.reportRequestFailure(request, reason = "execution_rejected")
                    restoreAcceptedSlotRequest(previousRequest)
                    hasAcceptedRequest = previouslyAcceptedRequest
                    if (previouslyAcceptedRequest) {
                        super.onUpdate(isolatedContext)
                    } else {
                        accumulateUpdateContribution(isolatedContext)
                    }
                }
                return
            }
            // Preparation failed: state is rolled back before logging and reporting, and the node
            // then updates as if no request had arrived.
            restoreAcceptedSlotRequest(previousRequest)
            hasAcceptedRequest = previouslyAcceptedRequest
            slotLogger.error(
                "Action slot request preparation failed: side={} entity={} slot={} action={}",
                side,
                entity?.stringUUID ?: "non_entity",
                configuredSlotId,
                request.actionId
            )
            owner.reportRequestFailure(request, reason = "preparation_failed")
            if (previouslyAcceptedRequest) {
                super.onUpdate(isolatedContext)
            } else {
                accumulateUpdateContribution(isolatedContext)
            }
            return
        }
        if (hasAcceptedRequest) {
            super.onUpdate(isolatedContext)
        } else {
            accumulateUpdateContribution(isolatedContext)
        }
    }

    /**
     * Before a request has been accepted the node takes part in the graph only with its weight;
     * nothing is played or sampled.
     */
    private fun accumulateUpdateContribution(context: UpdateContext) {
        weight = context.weight
    }

    /**
     * An extension on Any?, so the owner may be a non-entity or null. It always discards the
     * predicted input and sends an execution-rejected result with the reason. It sends the cancel
     * sync only for requests that were synced before playback.
     */
    private fun Any?.reportRequestFailure(request: ActionSlotPlaybackRequest, reason: String) {
        ActionInputPredictionRuntime.discard(this, request.requestId)
        if (request.syncBeforePlayback) {
            ActionSlotPlaybackRequestCancelSyncPayload.send(
                this as? Entity,
                request.requestId
            )
        }
        S2CActionMappedInputResultPayload.sendExecutionRejected(
            owner = this,
            request = request,
            reason = reason
        )
    }

    override fun resolveExternalBinding(context: GraphContext): ClipExternalBinding? =
        if (hasAcceptedRequest) super.resolveExternalBinding(context) else null

    /**
     * Inside onUpdateEvaluate the flag skips composition here, because the outer call composes the
     * result itself.
     */
    override fun onEvaluate(context: GraphContext) =
        super.onEvaluate(context).let { sampled ->
            if (slotUpdateEvaluationDelegating) sampled else sampled.composeSlotOutput(context)
        }

    /**
     * The finally block clears the flag even when the sampler throws, so later plain evaluations
     * still compose.
     */
    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        slotUpdateEvaluationDelegating = true
        return try {
            super.onUpdateEvaluate(context, updateContext)
        } finally {
            slotUpdateEvaluationDelegating = false
        }
            .composeSlotOutput(context)
    }

    /**
     * Each failure case (not a pose bundle, a token that is not a UUID, an unresolved group) first
     * retires the incoming and sample instances and then returns a neutral output. Valid bundles
     * pass through runtime replacement, an early completion check and weighted evaluation.
     */
    private fun NodeOutput.composeSlotOutput(context: GraphContext): NodeOutput {
        val value = anyValue as? ActionPoseBundle
        if (value == null) {
            context.retireInvalidSlotInstances(
                incoming = ActiveAnimationData.fromAny(anyValue),
                sampleIds = emptyList()
            )
            return neutralizeInvalidActionSlotOutput(this)
        }
        // Surrounding whitespace is trimmed. Any text that UUID.fromString rejects yields null.
        val instanceId = value.incoming.token.parsePlaybackInstanceId()
        if (instanceId == null) {
            context.retireInvalidSlotInstances(
                incoming = value.incoming,
                sampleIds = value.samples.map { sample -> sample.playbackInstanceId }
            )
            return neutralizeInvalidActionSlotOutput(this, value.incoming)
        }
        // Non-entity animatables fall back to the animatable wrapper as the playback owner.
        val owner = context.animatable.animatable ?: context.animatable
        // Configurations are compared by equality in ensureSlotRuntime, so a changed graph
        // definition yields a fresh runtime.
        val configuration = context.graphDefinition.actionSlots
            .withStandaloneSlots(listOf(configuredSlotId))
        val runtime = ensureSlotRuntime(owner, configuration)
        val resolvedGroupId = resolveActionSlotRuntimeGroupId(configuration, value.incoming)
        // A group id that is blank or absent from the configuration is treated as invalid input.
        if (resolvedGroupId.isBlank() || configuration.group(resolvedGroupId) == null) {
            context.retireInvalidSlotInstances(
                incoming = value.incoming,
                sampleIds = value.samples.map { sample -> sample.playbackInstanceId }
            )
            return neutralizeInvalidActionSlotOutput(this, value.incoming)
        }
        // The bundle is copied only when the resolved group differs from the one it carries.
        val incoming = if (value.incoming.actionSlotGroupId == resolvedGroupId) {
            value.incoming
        } else {
            value.incoming.copy(actionSlotGroupId = resolvedGroupId)
        }
        // When accepted, both the new and the outgoing ids become owned. Outgoing ones only lose
        // notifications here and stay owned until the runtime retires them.
        val replacement = runtime.replace(configuredSlotId, instanceId)
        if (replacement.accepted) {
            ownedInstanceIds.add(instanceId)
            ownedInstanceIds.addAll(replacement.outgoingInstanceIds)
            replacement.outgoingInstanceIds.forEach { oldInstanceId ->
                ActionPlaybackManager.stopActionNotifications(owner, oldInstanceId)
            }
            owner.retireInstances(replacement.retiredInstanceIds)
        }
        // A terminal playback whose weight is at most WEIGHT_EPSILON ends now. For example, a
        // weight of 0.00005 completes the instance and retires it along with the outgoing ids the
        // runtime returns.
        if (isTerminalActionSlotPlayback(incoming) && incoming.weight <= WEIGHT_EPSILON) {
            val result = runtime.complete(instanceId)
            owner.retireInstances(result?.retiredOutgoingInstanceIds.orEmpty())
            owner.retireInstances(setOf(instanceId))
            return neutralizeInvalidActionSlotOutput(this, incoming)
        }
        // Samples are keyed by instance id string in arrival order. This node's own output is
        // added under the incoming id only when no sample already uses that id.
        val samples = LinkedHashMap<String, NodeOutput>()
        value.samples.forEach { sample -> samples[sample.playbackInstanceId] = sample.output }
        samples.putIfAbsent(instanceId.value.toString(), this@composeSlotOutput)
        val evaluation = runtime.evaluate(
            groupId = resolvedGroupId,
            globalWeight = incoming.weight.toDouble(),
            boneWeights = incoming.boneBlendWeights.mapValues { (_, weight) -> weight.toDouble() }
        )
        // Instances the runtime drops during evaluation are removed from the owner before the pose
        // is composed.
        owner.retireInstances(evaluation.retiredInstanceIds)
        return ActionSlotPoseComposer.compose(resolvedGroupId, incoming, evaluation, samples)
    }

    /**
     * Going inactive forgets the accepted request and releases the runtime, so the next activation
     * waits for a new request.
     */
    override fun onPostUpdateInactive(context: UpdateContext) {
        super.onPostUpdateInactive(context)
        hasAcceptedRequest = false
        clearAcceptedSlotRequest()
        releaseSlotRuntime()
    }

    override fun onDestroy() {
        // If the controller has already been collected, the unregister step is skipped.
        controllerReference?.get()?.let { controller ->
            ActionSlotPlaybackRequests.unregisterReceiver(controller, configuredSlotId)
        }
        clearAcceptedSlotRequest()
        releaseSlotRuntime()
        super.onDestroy()
    }

    private fun ensureSlotRuntime(
        owner: Any,
        configuration: ActionSlotConfiguration
    ): ActionSlotRuntime {
        // Owner identity is compared by reference. Before rebuilding, the old runtime is released,
        // which removes the old owner's owned actions.
        if (
            runtimeOwnerReference?.get() !== owner ||
            runtimeConfiguration != configuration ||
            slotRuntime == null
        ) {
            releaseSlotRuntime()
            runtimeOwnerReference = WeakReference(owner)
            runtimeConfiguration = configuration
            slotRuntime = ActionSlotRuntime(configuration)
        }
        return requireNotNull(slotRuntime)
    }

    /**
     * Removes each action from this owner and drops its id and sampler binding. The removal is
     * logged at info level.
     */
    private fun Any?.retireInstances(instanceIds: Collection<PlaybackInstanceId>) {
        instanceIds.forEach { instanceId ->
            slotLogger.info(
                "[ActionLifecycleTrace] event=retire_slot_instance slot={} instance={}",
                configuredSlotId,
                instanceId.value
            )
            ActionPlaybackManager.removeAction(this, instanceId)
            ownedInstanceIds.remove(instanceId)
            clearRetiredSlotPlaybackBinding(instanceId)
        }
    }

    /**
     * Works as a worklist: completing an instance can return outgoing ids, which are appended and
     * retired in turn. For example, completing A returns B, and B is then processed. The retired
     * set skips an id seen twice, so cycles end.
     */
    private fun GraphContext.retireInvalidSlotInstances(
        incoming: ActiveAnimationData?,
        sampleIds: Iterable<String>
    ) {
        val owner = animatable.animatable ?: animatable
        val instancesToRetire = ArrayDeque(collectInvalidActionSlotInstanceIds(incoming, sampleIds))
        val retiredInstanceIds = LinkedHashSet<PlaybackInstanceId>()
        while (instancesToRetire.isNotEmpty()) {
            val instanceId = instancesToRetire.removeFirst()
            if (!retiredInstanceIds.add(instanceId)) continue
            slotRuntime?.complete(instanceId)?.retiredOutgoingInstanceIds?.let(instancesToRetire::addAll)
            slotLogger.warn(
                "[ActionLifecycleTrace] event=retire_invalid_slot_instance slot={} instance={} incoming_instance={} sample_count={}",
                configuredSlotId,
                instanceId.value,
                incoming?.token.orEmpty(),
                sampleIds.count()
            )
            ActionPlaybackManager.stopActionNotifications(owner, instanceId)
            ActionPlaybackManager.removeAction(owner, instanceId)
            ownedInstanceIds.remove(instanceId)
            clearRetiredSlotPlaybackBinding(instanceId)
        }
    }

    private fun releaseSlotRuntime() {
        val owner = runtimeOwnerReference?.get()
        // If the owner has been collected, no actions are removed, but the owned ids are still
        // cleared.
        if (owner != null) ownedInstanceIds.toList().forEach { instanceId ->
            ActionPlaybackManager.removeAction(owner, instanceId)
            clearRetiredSlotPlaybackBinding(instanceId)
        }
        ownedInstanceIds.clear()
        slotRuntime = null
        runtimeConfiguration = null
        runtimeOwnerReference = null
    }

    private fun String.parsePlaybackInstanceId(): PlaybackInstanceId? =
        runCatching { PlaybackInstanceId(UUID.fromString(trim())) }.getOrNull()

    /**
     * JSON primitives give their string value and other JSON values give their text form. The
     * first non-blank value wins, or an empty string when none qualifies.
     */
    private fun literalString(vararg names: String): String =
        names.asSequence()
            .mapNotNull { name -> definition.defaultParams[name]?.value }
            .map { value ->
                when (value) {
                    is JsonPrimitive -> value.asString
                    else -> value.toString()
                }
            }
            .firstOrNull { it.isNotBlank() }
            .orEmpty()

    private companion object {
        const val WEIGHT_EPSILON = 0.0001f
    }
}
