/*
 * Queues action playback requests per animation controller and slot, so that slot receivers in the
 * graph can poll them one at a time. `submit` first loads the action asset, validates it and
 * resolves its reaction table without holding the lock. It then takes the object's monitor and, in
 * `submitLocal`, checks the receiver and queue, writes graph parameters and enqueues the request.
 * Remote requests that arrive before their controller exists wait in a per-entity queue until
 * `attachDeferredClientRequests` moves them over. Both maps are guarded by this object's monitor,
 * which `@Synchronized` and `synchronized(this)` share.
 */
package cn.velvatec.action.runtime.playback

import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.action.tag.ActionTagRuleAsset
import cn.velvatec.action.trigger.event.ActionEventPayload
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.integration.GraphAnimationController
import cn.velvatec.tools.storage.sheet.CombatReactionTableStorage
import com.google.gson.JsonPrimitive
import java.util.ArrayDeque
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicLong

object ActionSlotPlaybackRequests {
    /**
     * Each successful `submitLocal` overwrites these four graph parameters, so the graph sees only
     * the most recently accepted request, not the queue contents.
     */
    const val ACTION_ID_PARAMETER = "spark.action.slot.action_id"
    const val PACK_ID_PARAMETER = "spark.action.slot.pack_id"
    const val SLOT_ID_PARAMETER = "spark.action.slot.slot_id"
    const val REQUEST_ID_PARAMETER = "spark.action.slot.request_id"

    /**
     * Controllers are held as weak keys, so a mailbox disappears once its controller is otherwise
     * unreachable. `WeakHashMap` is not thread-safe, so every access here runs under the object's
     * monitor.
     */
    private val mailboxes = WeakHashMap<GraphAnimationController, ActionSlotPlaybackMailbox>()

    /**
     * Client remote submissions can arrive before the local builder creates its GraphAnimationController.
     * Keep a bounded deferred queue keyed by entity id until the controller is attached.
     */
    private val deferredClientRequests = LinkedHashMap<UUID, ArrayDeque<ActionSlotPlaybackRequest>>()
    /**
     * Starts at 0, so the first allocated sequence is 1. Together with the wrap in
     * `allocateRequestIdentity`, a sequence is never 0 or negative, which is what `submit`
     * requires of caller-supplied identities.
     */
    private val requestSequence = AtomicLong(0L)
    /**
     * When these caps are hit, extra requests for an entity are dropped silently. Past 1024
     * entities, the oldest inserted entity is evicted; insertion order comes from the
     * `LinkedHashMap`.
     */
    private const val MAX_DEFERRED_PER_ENTITY = 256
    private const val MAX_DEFERRED_ENTITIES = 1024

    @JvmStatic
    @Synchronized
    fun allocateRequestIdentity(prefix: String = "action"): ActionSlotPlaybackRequestIdentity {
        // Increments 0 to 1 and 41 to 42. At `Long.MAX_VALUE` it restarts at 1 instead of
        // overflowing to a negative value.
        val sequence = requestSequence.updateAndGet { current ->
            if (current == Long.MAX_VALUE) 1L else current + 1L
        }
        // A blank or whitespace-only prefix falls back to `"action"`, giving ids such as
        // `"action:<random uuid>"`.
        val normalizedPrefix = prefix.trim().ifEmpty { "action" }
        return ActionSlotPlaybackRequestIdentity(
            requestId = "$normalizedPrefix:${UUID.randomUUID()}",
            sequence = sequence,
        )
    }

    @JvmStatic
    @Synchronized
    fun declareGraphSlots(controller: GraphAnimationController, definition: ParallelGraphDefinition) {
        val slotIds = declaredSlotIds(definition)

        val mailbox = mailboxes.getOrPut(controller) { ActionSlotPlaybackMailbox() }
        // Replaces the controller's declared slot set with the graph's slots. If the mailbox ends
        // up empty, its entry is removed so no empty mailbox lingers for the controller.
        mailbox.replaceDeclaredSlots(slotIds)
        if (mailbox.isEmpty()) {
            mailboxes.remove(controller)
        }
    }

    /**
     * Keeps only nodes whose `implId` is `"sparkcore:action_slot"`. From each, it takes the first
     * non-blank trimmed string from `slotId`, then `slot_id`. For example, `slotId = " "` with
     * `slot_id = "upper"` yields `"upper"`. Nodes with neither key produce nothing, and duplicate
     * ids collapse in the set.
     */
    @JvmStatic
    fun declaredSlotIds(definition: ParallelGraphDefinition): Set<String> =
        definition.nodes.asSequence()
            .filter { node ->
                node.implId == "sparkcore:action_slot"
            }
            .mapNotNull { node ->
                val primitive = sequenceOf("slotId", "slot_id")
                    .mapNotNull { key -> node.defaultParams[key]?.value as? JsonPrimitive }
                    .filter { param -> param.isString }
                    .map { param -> param.asString.trim() }
                    .firstOrNull { it.isNotEmpty() }
                primitive
            }
            .toSet()

    @JvmStatic
    @Synchronized
    fun clearController(controller: GraphAnimationController) {
        // Drops only the mailbox; any deferred requests queued for the entity by id are left in
        // place.
        mailboxes.remove(controller)
    }

    @JvmStatic
    @Synchronized
    fun registerReceiver(controller: GraphAnimationController, slotId: String) {
        val normalizedSlotId = slotId.trim()
        // A blank slot id is ignored rather than registered as an empty key.
        if (normalizedSlotId.isEmpty()) return
        mailboxes
            .getOrPut(controller) { ActionSlotPlaybackMailbox() }
            .register(normalizedSlotId)
    }

    @JvmStatic
    @Synchronized
    fun unregisterReceiver(controller: GraphAnimationController, slotId: String) {
        // Unregistering on a controller with no mailbox does nothing; an emptied mailbox is then
        // removed.
        val mailbox = mailboxes[controller] ?: return
        mailbox.unregister(slotId.trim())
        if (mailbox.isEmpty()) {
            mailboxes.remove(controller)
        }
    }

    @JvmStatic
    @Synchronized
    fun poll(controller: GraphAnimationController, slotId: String): ActionSlotPlaybackRequest? =
        mailboxes[controller]?.poll(slotId.trim())

    @JvmStatic
    @Synchronized
    fun hasPendingAction(controller: GraphAnimationController, packId: String, actionId: String): Boolean {
        val mailbox = mailboxes[controller] ?: return false
        // A blank pack id becomes `"default"`, matching how `submit` normalizes it, so both sides
        // look up the same key.
        val normalizedPackId = packId.trim().ifEmpty { "default" }
        return mailbox.hasPendingAction(normalizedPackId, actionId.trim())
    }

    /**
     * Store a request received by the client receiver. If the controller is not yet registered on the
     * local client, keep it deferred instead of dropping it.
     */
    @JvmStatic
    @Synchronized
    fun acceptRemote(entityId: UUID, controller: GraphAnimationController?, request: ActionSlotPlaybackRequest) {
        // With a controller present, the request goes straight into its mailbox without the
        // receiver, duplicate and capacity checks that `submitLocal` applies.
        if (controller != null) {
            mailboxes.getOrPut(controller) { ActionSlotPlaybackMailbox() }.enqueue(request)
            return
        }

        // Eviction happens only when a new entity would exceed the cap. An entity already present
        // always keeps its queue.
        if (!deferredClientRequests.containsKey(entityId) && deferredClientRequests.size >= MAX_DEFERRED_ENTITIES) {
            val oldest = deferredClientRequests.keys.first()
            deferredClientRequests.remove(oldest)
        }
        val queue = deferredClientRequests.getOrPut(entityId) { ArrayDeque() }
        // Once an entity holds 256 deferred requests, the 257th and later are dropped.
        if (queue.size < MAX_DEFERRED_PER_ENTITY) {
            queue.addLast(request)
        }
    }

    @JvmStatic
    @Synchronized
    fun cancelRemote(entityId: UUID, controller: GraphAnimationController?, requestId: String): Boolean {
        val normalizedRequestId = requestId.trim()
        if (normalizedRequestId.isEmpty()) return false

        var removed = false
        // The request may sit in the controller's mailbox or in the deferred queue, so both are
        // searched and the result is true if either removed it.
        if (controller != null) {
            removed = mailboxes[controller]?.cancelPending(normalizedRequestId) == true
        }

        val deferred = deferredClientRequests[entityId]
        if (deferred != null) {
            // `removeIf` is evaluated before `|| removed`, so the deferred queue is pruned even
            // when the mailbox already cancelled the request. Stored ids are trimmed before
            // comparing.
            removed = deferred.removeIf { request -> request.requestId.trim() == normalizedRequestId } || removed
        }
        // Removing the emptied queue stops it from counting toward the 1024-entity cap.
        if (deferred != null && deferred.isEmpty()) {
            deferredClientRequests.remove(entityId)
        }

        return removed
    }

    @JvmStatic
    @Synchronized
    fun attachDeferredClientRequests(entityId: UUID, controller: GraphAnimationController) {
        // The deferred queue is removed from the map before draining, so it is handed over at most
        // once, in arrival order.
        val deferred = deferredClientRequests.remove(entityId) ?: return
        val mailbox = mailboxes.getOrPut(controller) { ActionSlotPlaybackMailbox() }
        while (deferred.isNotEmpty()) {
            mailbox.enqueue(deferred.removeFirst())
        }
    }

    /**
     * Every failure returns a result with a reason string and no request id. The checks run in a
     * fixed order, so when several fail, the earliest reason is reported.
     */
    @JvmStatic
    @JvmOverloads
    fun submit(
        controller: GraphAnimationController,
        actionId: String,
        packId: String,
        slotId: String,
        startingSectionName: String = "",
        requestIdentity: ActionSlotPlaybackRequestIdentity? = null,
        rejectPendingSameAction: Boolean = false,
        eventPayload: ActionEventPayload? = null,
        syncBeforePlayback: Boolean = false,
    ): ActionSlotPlaybackSubmission {
        // Side-effect-free preflight stays outside the runtime receiver lock.
        val normalizedActionId = actionId.trim()
        val normalizedPackId = packId.trim().ifEmpty { "default" }
        val normalizedSlotId = slotId.trim()
        val normalizedStartingSectionName = startingSectionName.trim()
        if (normalizedActionId.isEmpty()) {
            return ActionSlotPlaybackSubmission(success = false, requestId = null, failureReason = "action_id_empty")
        }
        if (normalizedSlotId.isEmpty()) {
            return ActionSlotPlaybackSubmission(success = false, requestId = null, failureReason = "slot_id_empty")
        }
        // A caller-supplied identity must have a non-blank id and a positive sequence; ids from
        // `allocateRequestIdentity` always satisfy both.
        if (requestIdentity != null && (requestIdentity.requestId.isBlank() || requestIdentity.sequence <= 0L)) {
            return ActionSlotPlaybackSubmission(success = false, requestId = null, failureReason = "request_identity_invalid")
        }
        // The 64-field limit is applied to the raw payload, before normalization and validation.
        if (eventPayload != null && eventPayload.fields.size > 64) {
            return ActionSlotPlaybackSubmission(
                success = false,
                requestId = null,
                failureReason = "event_fields_too_many",
            )
        }

        val normalizedEventPayload = eventPayload?.normalized()
        normalizedEventPayload?.validationError()?.let { validationError ->
            return ActionSlotPlaybackSubmission(success = false, requestId = null, failureReason = validationError)
        }

        // A failed read reports `action_load_failed`; a successful read that returns null reports
        // `action_not_found`.
        val loadedAsset = ActionAssetStorage(normalizedPackId).readOfficial(normalizedActionId)
        if (loadedAsset.isFailure) {
            return ActionSlotPlaybackSubmission(success = false, requestId = null, failureReason = "action_load_failed")
        }
        val targetAsset = loadedAsset.getOrNull()
            ?: return ActionSlotPlaybackSubmission(success = false, requestId = null, failureReason = "action_not_found")
        // Checks the loaded asset against the requested starting section; any non-null result
        // becomes the failure reason unchanged.
        val targetFailure = validateLoadedActionSlotPlaybackTarget(targetAsset, normalizedStartingSectionName)
        if (targetFailure != null) {
            return ActionSlotPlaybackSubmission(success = false, requestId = null, failureReason = targetFailure)
        }
        val eventFieldsForReactionTable = normalizedEventPayload?.fields ?: emptyMap()
        // Resolves the action's reaction table against the event fields, or an empty map when
        // there is no payload. On success this yields a segment-id-to-animation map. On failure,
        // the exception's non-blank message becomes the failure reason.
        val reactionResolution = ActionReactionTableRuntime.resolve(
            action = targetAsset,
            eventFields = eventFieldsForReactionTable,
            combatReactionTableReader = CombatReactionTableStorage(normalizedPackId)::readOfficial,
        )
        if (reactionResolution.isFailure) {
            val reason = reactionResolution.exceptionOrNull()?.message
                ?.takeIf { it.isNotBlank() }
                ?: "reaction_table_resolve_failed"
            return ActionSlotPlaybackSubmission(success = false, requestId = null, failureReason = reason)
        }
        val resolvedSegmentAnimations = reactionResolution.getOrThrow()

        // This is the same monitor as the `@Synchronized` methods. Receiver state may have changed
        // since the preflight, so `submitLocal` re-checks it while holding the lock.
        return synchronized(this) {
            submitLocal(
                controller = controller,
                actionId = normalizedActionId,
                packId = normalizedPackId,
                slotId = normalizedSlotId,
                startingSectionName = normalizedStartingSectionName,
                requestIdentity = requestIdentity,
                rejectPendingSameAction = rejectPendingSameAction,
                eventPayload = normalizedEventPayload,
                tagRules = targetAsset.tagRules,
                resolvedSegmentAnimations = resolvedSegmentAnimations,
                syncBeforePlayback = syncBeforePlayback,
            )
        }
    }

    private fun submitLocal(
        controller: GraphAnimationController,
        actionId: String,
        packId: String,
        slotId: String,
        startingSectionName: String,
        requestIdentity: ActionSlotPlaybackRequestIdentity?,
        rejectPendingSameAction: Boolean,
        eventPayload: ActionEventPayload?,
        tagRules: ActionTagRuleAsset,
        resolvedSegmentAnimations: Map<UUID, String>,
        syncBeforePlayback: Boolean,
    ): ActionSlotPlaybackSubmission {
        // `submit` already passes trimmed values, so on that path these normalizations and empty
        // checks change nothing.
        val normalizedActionId = actionId.trim()
        val normalizedPackId = packId.trim().ifEmpty { "default" }
        val normalizedSlotId = slotId.trim()
        val normalizedStartingSectionName = startingSectionName.trim()
        if (normalizedActionId.isEmpty()) {
            return ActionSlotPlaybackSubmission(success = false, requestId = null, failureReason = "action_id_empty")
        }
        if (normalizedSlotId.isEmpty()) {
            return ActionSlotPlaybackSubmission(success = false, requestId = null, failureReason = "slot_id_empty")
        }

        // A missing mailbox and an unknown slot both report `slot_receiver_missing`.
        val mailbox = mailboxes[controller]
            ?: return ActionSlotPlaybackSubmission(success = false, requestId = null, failureReason = "slot_receiver_missing")
        if (!mailbox.hasSlot(normalizedSlotId)) {
            return ActionSlotPlaybackSubmission(success = false, requestId = null, failureReason = "slot_receiver_missing")
        }
        // The duplicate check is opt-in. It is tested before capacity, so a full queue holding the
        // same action reports `action_already_pending`.
        if (rejectPendingSameAction && mailbox.hasPendingAction(normalizedPackId, normalizedActionId)) {
            return ActionSlotPlaybackSubmission(success = false, requestId = null, failureReason = "action_already_pending")
        }
        if (!mailbox.canEnqueue(normalizedSlotId)) {
            return ActionSlotPlaybackSubmission(success = false, requestId = null, failureReason = "slot_queue_full")
        }

        // `allocateRequestIdentity` is itself `@Synchronized`; because the monitor is re-entrant,
        // calling it here while already holding the lock is allowed.
        val identity = requestIdentity ?: allocateRequestIdentity()
        val request = ActionSlotPlaybackRequest(
            requestId = identity.requestId,
            actionId = normalizedActionId,
            packId = normalizedPackId,
            slotId = normalizedSlotId,
            sequence = identity.sequence,
            startingSectionName = normalizedStartingSectionName,
            tagRules = tagRules,
            eventPayload = eventPayload,
            resolvedSegmentAnimations = resolvedSegmentAnimations,
            syncBeforePlayback = syncBeforePlayback,
        )

        // Graph parameters are written only after every check passes, so a rejected submit leaves
        // the graph's parameters unchanged.
        controller.setGraphParameter(ACTION_ID_PARAMETER, normalizedActionId)
        controller.setGraphParameter(PACK_ID_PARAMETER, normalizedPackId)
        controller.setGraphParameter(SLOT_ID_PARAMETER, normalizedSlotId)
        controller.setGraphParameter(REQUEST_ID_PARAMETER, request.requestId)

        mailbox.enqueue(request)
        return ActionSlotPlaybackSubmission(success = true, requestId = request.requestId, failureReason = null, request = request)
    }

}
