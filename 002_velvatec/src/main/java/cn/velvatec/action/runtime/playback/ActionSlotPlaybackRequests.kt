/*
 * Queues whole-action playback requests for animation graph controllers, keyed by slot id, and
 * keeps per-entity deferred queues for requests that arrive before an entity has a controller.
 * Each controller gets a weakly held mailbox that records its declared and registered slots and
 * the queued requests. submit trims and checks its inputs, loads the action and resolves
 * reaction-table animations without holding the lock, then takes the object lock in submitLocal to
 * check the mailbox, write graph parameters and enqueue. Remote requests either go straight into a
 * mailbox or wait in a bounded deferred queue. attachDeferredClientRequests moves them over in
 * arrival order once a controller exists.
 */
package cn.velvatec.action.runtime.playback

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionSectionMarkers
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.action.tag.ActionTagRuleAsset
import cn.velvatec.action.trigger.event.ActionEventPayload
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.integration.GraphAnimationController
import cn.velvatec.tools.storage.sheet.CombatReactionTableStorage

import com.google.gson.JsonPrimitive
import com.mojang.logging.LogUtils
import com.mojang.serialization.Dynamic

import java.util.ArrayDeque
import java.util.LinkedHashMap
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * 动作插槽播放请求仓库。
 *
 * 一个请求等同于一次完整动作资产播放。目标播放器属于 graph slot；`actionPackId` 只随请求传递。
 */
object ActionSlotPlaybackRequests {
    private val logger = LogUtils.getLogger()
    /**
     * Graph parameter names that submitLocal writes on each accepted submission, so each accepted
     * request overwrites the values from the one before.
     */
    const val REQUEST_ID_PARAMETER = "spark.action.slot.request_id"

    const val ACTION_ID_PARAMETER = "spark.action.slot.action_id"
    const val PACK_ID_PARAMETER = "spark.action.slot.pack_id"
    const val SLOT_ID_PARAMETER = "spark.action.slot.slot_id"

    /**
     * Held weakly by controller, so an entry can vanish once nothing else references its
     * controller. declareGraphSlots and unregisterReceiver also remove mailboxes that report
     * themselves empty.
     */
    private val mailboxes = WeakHashMap<GraphAnimationController, ActionSlotPlaybackMailbox>()
    /**
     * Insertion order makes the first key the longest-held entity, which acceptRemote evicts when
     * MAX_DEFERRED_ENTITIES is reached.
     */
    private val deferredClientRequests = LinkedHashMap<UUID, ArrayDeque<ActionSlotPlaybackRequest>>()
    private val requestSequence = AtomicLong(0L)
    /**
     * Caps for the deferred store: requests beyond 256 for one entity are dropped silently, and a
     * 1025th entity pushes out the oldest one.
     */
    private const val MAX_DEFERRED_PER_ENTITY = 256
    private const val MAX_DEFERRED_ENTITIES = 1024

    @JvmStatic
    @Synchronized
    fun allocateRequestIdentity(prefix: String = "action"): ActionSlotPlaybackRequestIdentity {
        // The counter wraps from Long.MAX_VALUE back to 1 rather than 0, so an allocated sequence
        // always passes submit's check that it is positive. The first call returns 1.
        val sequence = requestSequence.updateAndGet { current ->
            if (current == Long.MAX_VALUE) 1L else current + 1L
        }
        // A blank prefix falls back to "action"; for example " hit " gives "hit:" followed by a
        // random UUID.
        val normalizedPrefix = prefix.trim().ifEmpty { "action" }
        return ActionSlotPlaybackRequestIdentity(
            requestId = "$normalizedPrefix:${UUID.randomUUID()}",
            sequence = sequence
        )
    }

    @JvmStatic
    @Synchronized
    fun declareGraphSlots(controller: GraphAnimationController, definition: ParallelGraphDefinition) {
        val slotIds = declaredSlotIds(definition)
        // Creates the mailbox if needed, replaces its declared slot set, and removes it again when
        // the mailbox reports empty, so a graph without slot nodes leaves no entry.
        val mailbox = mailboxes.getOrPut(controller) { ActionSlotPlaybackMailbox() }
        mailbox.replaceDeclaredSlots(slotIds)
        if (mailbox.isEmpty()) {
            mailboxes.remove(controller)
        }
    }

    @JvmStatic
    fun declaredSlotIds(definition: ParallelGraphDefinition): Set<String> {
        // Keeps only nodes whose implId is sparkcore:action_slot. Each node tries "slotId" and
        // then "slot_id", and a value counts only if it is a Dynamic wrapping a JSON string
        // primitive. The first non-blank trimmed value wins: with slotId "  " and slot_id "upper"
        // the result is "upper". Nodes with no such value are skipped, and duplicate ids collapse
        // in the set.
        return definition.nodes.asSequence()
            .filter { node -> node.implId == "sparkcore:action_slot" }
            .mapNotNull { node ->
                sequenceOf("slotId", "slot_id")
                    .mapNotNull { key -> node.defaultParams[key] as? Dynamic<*> }
                    .mapNotNull { dynamic -> dynamic.value as? JsonPrimitive }
                    .filter { primitive -> primitive.isString }
                    .map { primitive -> primitive.asString.trim() }
                    .firstOrNull { value -> value.isNotEmpty() }
            }
            .toSet()
    }

    @JvmStatic
    @Synchronized
    fun clearController(controller: GraphAnimationController) {
        // Drops the controller's entire mailbox, including any queued requests and slot
        // registrations.
        mailboxes.remove(controller)
    }

    @JvmStatic
    @Synchronized
    fun registerReceiver(controller: GraphAnimationController, slotId: String) {
        val normalizedSlotId = slotId.trim()
        // A blank slot id is ignored, so it never creates a mailbox.
        if (normalizedSlotId.isEmpty()) {
            return
        }
        val mailbox = mailboxes.getOrPut(controller) { ActionSlotPlaybackMailbox() }
        mailbox.register(normalizedSlotId)
    }

    @JvmStatic
    @Synchronized
    fun unregisterReceiver(controller: GraphAnimationController, slotId: String) {
        // Nothing happens if the controller has no mailbox, and the mailbox is removed once it
        // reports empty.
        val mailbox = mailboxes[controller] ?: return
        mailbox.unregister(slotId.trim())
        if (mailbox.isEmpty()) {
            mailboxes.remove(controller)
        }
    }

    @JvmStatic
    @Synchronized
    fun poll(controller: GraphAnimationController, slotId: String): ActionSlotPlaybackRequest? {
        // Returns null when the controller has no mailbox. The slot id is trimmed the same way
        // registerReceiver trims it.
        return mailboxes[controller]?.poll(slotId.trim())
    }

    @JvmStatic
    @Synchronized
    fun hasPendingAction(
        controller: GraphAnimationController,
        packId: String,
        actionId: String,
    ): Boolean {
        // The pack id is normalized as in submit, so a blank pack matches requests stored under
        // "default".
        return mailboxes[controller]?.hasPendingAction(packId.trim().ifEmpty { "default" }, actionId.trim()) == true
    }

    @JvmStatic
    @Synchronized
    fun acceptRemote(entityId: UUID, controller: GraphAnimationController?, request: ActionSlotPlaybackRequest) {
        // When a controller is given, the request goes directly into its mailbox. Unlike
        // submitLocal, this path does not consult hasSlot or canEnqueue.
        if (controller != null) {
            val mailbox = mailboxes.getOrPut(controller) { ActionSlotPlaybackMailbox() }
            mailbox.enqueue(request)
            return
        }
        // Eviction happens only for a new entity when the map is full. getOrPut on an existing key
        // keeps its original position, so the first key is the entity that was inserted longest
        // ago.
        if (!deferredClientRequests.containsKey(entityId) && deferredClientRequests.size >= MAX_DEFERRED_ENTITIES) {
            deferredClientRequests.remove(deferredClientRequests.keys.first())
        }
        val queue = deferredClientRequests.getOrPut(entityId) { ArrayDeque() }
        // Once an entity already has 256 deferred requests, further ones are discarded without any
        // signal to the caller.
        if (queue.size < MAX_DEFERRED_PER_ENTITY) {
            queue.addLast(request)
        }
    }

    @JvmStatic
    @Synchronized
    fun cancelRemote(entityId: UUID, controller: GraphAnimationController?, requestId: String): Boolean {
        // A blank id cancels nothing and returns false.
        val normalizedRequestId = requestId.trim()
        if (normalizedRequestId.isEmpty()) {
            return false
        }
        // Both the controller's mailbox and the entity's deferred queue are searched. The result
        // is true if either one removed a match, and stored ids are compared after trimming.
        var removed = controller?.let { mailboxes[it]?.cancelPending(normalizedRequestId) } == true
        val deferred = deferredClientRequests[entityId]
        if (deferred?.removeIf { request -> request.requestId.trim() == normalizedRequestId } == true) {
            removed = true
        }
        // An emptied deferred queue is removed so it no longer counts toward
        // MAX_DEFERRED_ENTITIES.
        if (deferred != null && deferred.isEmpty()) {
            deferredClientRequests.remove(entityId)
        }
        return removed
    }

    @JvmStatic
    @Synchronized
    fun attachDeferredClientRequests(entityId: UUID, controller: GraphAnimationController) {
        // Taking the queue out of the map first means a second call for the same entity does
        // nothing. Requests are moved from the front, which keeps their arrival order.
        val requests = deferredClientRequests.remove(entityId) ?: return
        val mailbox = mailboxes.getOrPut(controller) { ActionSlotPlaybackMailbox() }
        while (requests.isNotEmpty()) {
            mailbox.enqueue(requests.removeFirst())
        }
    }

    /**
     * Not synchronized as a whole: the asset load and reaction-table resolution run without the
     * lock, and only submitLocal runs under synchronized(this). Mailbox state is therefore judged
     * at the moment of enqueueing, not when submit was called.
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
        val normalizedActionId = actionId.trim()
        val normalizedPackId = packId.trim().ifEmpty { "default" }
        val normalizedSlotId = slotId.trim()
        val normalizedStartingSectionName = startingSectionName.trim()
        logger.debug(
            "[ActionPlaybackTrace] stage=submit owner={} graph={} pack={} action={} slot={} section={}",
            controller.animatable.animatable,
            controller.graphInstance?.definition?.id,
            normalizedPackId,
            normalizedActionId,
            normalizedSlotId,
            normalizedStartingSectionName,
        )
        // Checks run in a fixed order, and the first failure reason returned is the one the caller
        // sees.
        if (normalizedActionId.isEmpty()) {
            return ActionSlotPlaybackSubmission(false, null, "action_id_empty")
        }
        if (normalizedSlotId.isEmpty()) {
            return ActionSlotPlaybackSubmission(false, null, "slot_id_empty")
        }
        // A caller-supplied identity must have a non-blank id and a positive sequence, which is
        // the same shape allocateRequestIdentity produces.
        if (requestIdentity != null && (requestIdentity.requestId.isBlank() || requestIdentity.sequence <= 0L)) {
            return ActionSlotPlaybackSubmission(false, null, "request_identity_invalid")
        }
        // The field count is checked on the raw payload before normalization, then the normalized
        // payload's own validation error, if any, becomes the failure reason.
        if (eventPayload != null && eventPayload.fields.size > 64) {
            return ActionSlotPlaybackSubmission(false, null, "event_fields_too_many")
        }
        val normalizedEventPayload = eventPayload?.normalized()
        normalizedEventPayload?.validationError()?.let { failure ->
            return ActionSlotPlaybackSubmission(false, null, failure)
        }
        val targetResult = ActionAssetStorage(normalizedPackId)
            .readOfficial(normalizedActionId)
        // readOfficial yields a Result whose value may be null. A failure maps to
        // action_load_failed and a successful null maps to action_not_found.
        val targetAsset = targetResult.getOrElse {
            logger.debug(
                "[ActionPlaybackTrace] stage=load pack={} action={} reason=action_load_failed",
                normalizedPackId,
                normalizedActionId,
                it,
            )
            return ActionSlotPlaybackSubmission(false, null, "action_load_failed")
        }
        logger.debug(
            "[ActionPlaybackTrace] stage=load pack={} action={} found={}",
            normalizedPackId,
            normalizedActionId,
            targetAsset != null,
        )
        if (targetAsset == null) {
            return ActionSlotPlaybackSubmission(false, null, "action_not_found")
        }
        validateLoadedActionSlotPlaybackTarget(targetAsset, normalizedStartingSectionName)?.let { failure ->
            logger.debug(
                "[ActionPlaybackTrace] stage=validate pack={} action={} reason={}",
                normalizedPackId,
                normalizedActionId,
                failure,
            )
            return ActionSlotPlaybackSubmission(false, null, failure)
        }
        // Segment animations are resolved from the reaction tables in the same pack. A non-blank
        // exception message becomes the failure reason; otherwise reaction_table_resolve_failed is
        // returned.
        val resolvedSegmentAnimations = ActionReactionTableRuntime.resolve(
            asset = targetAsset,
            fields = normalizedEventPayload?.fields.orEmpty(),
            loadTable = CombatReactionTableStorage(normalizedPackId)::readOfficial,
        ).getOrElse {
            return ActionSlotPlaybackSubmission(
                success = false,
                requestId = null,
                failureReason = it.message?.takeIf(String::isNotBlank) ?: "reaction_table_resolve_failed",
            )
        }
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
        }.also { submission ->
            logger.debug(
                "[ActionPlaybackTrace] stage=enqueue owner={} graph={} pack={} action={} slot={} accepted={} reason={} request={}",
                controller.animatable.animatable,
                controller.graphInstance?.definition?.id,
                normalizedPackId,
                normalizedActionId,
                normalizedSlotId,
                submission.success,
                submission.failureReason,
                submission.requestId,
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
        // Normalizes again as submit does; already-trimmed input passes through unchanged.
        val normalizedActionId = actionId.trim()
        val normalizedPackId = packId.trim().ifEmpty { "default" }
        val normalizedSlotId = slotId.trim()
        val normalizedStartingSectionName = startingSectionName.trim()
        if (normalizedActionId.isEmpty()) {
            return ActionSlotPlaybackSubmission(false, null, "action_id_empty")
        }
        if (normalizedSlotId.isEmpty()) {
            return ActionSlotPlaybackSubmission(false, null, "slot_id_empty")
        }
        // A missing mailbox and a slot the mailbox does not know both report
        // slot_receiver_missing.
        val mailbox = mailboxes[controller]
        if (mailbox == null) {
            return ActionSlotPlaybackSubmission(false, null, "slot_receiver_missing")
        }
        if (!mailbox.hasSlot(normalizedSlotId)) {
            return ActionSlotPlaybackSubmission(false, null, "slot_receiver_missing")
        }
        // This optional duplicate check passes only pack and action to the mailbox, not the slot.
        if (rejectPendingSameAction && mailbox.hasPendingAction(normalizedPackId, normalizedActionId)) {
            return ActionSlotPlaybackSubmission(false, null, "action_already_pending")
        }
        if (!mailbox.canEnqueue(normalizedSlotId)) {
            return ActionSlotPlaybackSubmission(false, null, "slot_queue_full")
        }
        // Without a supplied identity a new one is allocated. That call synchronizes on the same
        // object, which is reentrant for the thread already holding the lock here.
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

        // The graph parameters are written before the request is enqueued, and only after every
        // check has passed.
        controller.setGraphParameter(ACTION_ID_PARAMETER, normalizedActionId)
        controller.setGraphParameter(PACK_ID_PARAMETER, normalizedPackId)
        controller.setGraphParameter(SLOT_ID_PARAMETER, normalizedSlotId)
        controller.setGraphParameter(REQUEST_ID_PARAMETER, request.requestId)
        mailbox.enqueue(request)
        return ActionSlotPlaybackSubmission(true, request.requestId, null, request = request)
    }

}

/**
 * Checks a loaded action before it is queued: it must have animation segments, and a starting
 * section, when one is named, must be a section marker of the action (names compared as
 * ActionSectionMarkers normalizes them). Returns the failure reason, or null when playable.
 */
private fun validateLoadedActionSlotPlaybackTarget(asset: ActionAsset, startingSectionName: String): String? {
    // Empty segments fail even when no starting section is named, and a blank section name means
    // the action can start from the beginning.
    if (asset.segments.isEmpty()) return "action_segments_empty"
    if (startingSectionName.isBlank()) return null
    val wanted = ActionSectionMarkers.normalizeName(startingSectionName)
    return if (asset.markers.any { ActionSectionMarkers.isSection(it) && ActionSectionMarkers.normalizeName(it.name) == wanted }) null
    else "starting_section_not_found"
}
