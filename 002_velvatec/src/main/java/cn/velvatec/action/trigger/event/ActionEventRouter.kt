/*
 * Server-side entry point for routing named action events to an entity's action routes. The public
 * and internal entry points differ only in the flags they pass. handle routes plainly,
 * handleResponsive adds sync before playback, and handleForced also forces a retrigger and a
 * broadcast before removal. handleInternal rejects client-side calls and oversized field maps,
 * then normalizes and validates the payload. It then asks ActionRouteDispatcher to choose among
 * the event candidates drawn from the owner's current asset pack.
 */
package cn.velvatec.action.trigger.event

import cn.velvatec.action.trigger.input.ActionInputRoutingDecision
import cn.velvatec.action.trigger.input.ActionInputRoutingResult
import cn.velvatec.action.trigger.route.ActionRouteDispatcher
import cn.velvatec.action.trigger.route.ActionRouteRuntime
import cn.velvatec.pack.EntityAssetPack
import net.minecraft.world.entity.Entity
import java.util.UUID

object ActionEventRouter {
    /**
     * JvmStatic lets Java callers invoke this directly on the class instead of going through
     * INSTANCE.
     */
    @JvmStatic
    fun handle(
        owner: Entity,
        eventId: String,
        sourceEntityUuid: UUID? = null,
        fields: Map<String, String> = emptyMap()
    ): ActionInputRoutingResult {
        return handle(owner, ActionEventPayload(eventId, sourceEntityUuid, fields))
    }

    @JvmStatic
    fun handle(owner: Entity, payload: ActionEventPayload): ActionInputRoutingResult {
        return handleInternal(owner, payload, forceRetrigger = false)
    }

    internal fun handleResponsive(
        owner: Entity,
        eventId: String,
        sourceEntityUuid: UUID? = null,
        fields: Map<String, String> = emptyMap()
    ): ActionInputRoutingResult {
        return handleInternal(
            owner,
            ActionEventPayload(eventId, sourceEntityUuid, fields),
            forceRetrigger = false,
            syncBeforePlayback = true
        )
    }

    internal fun handleForced(
        owner: Entity,
        eventId: String,
        sourceEntityUuid: UUID? = null,
        fields: Map<String, String> = emptyMap()
    ): ActionInputRoutingResult {
        return handleInternal(
            owner,
            ActionEventPayload(eventId, sourceEntityUuid, fields),
            forceRetrigger = true,
            syncBeforePlayback = true,
            broadcastBeforeRemoval = true
        )
    }

    private fun handleInternal(
        owner: Entity,
        payload: ActionEventPayload,
        forceRetrigger: Boolean,
        syncBeforePlayback: Boolean = false,
        broadcastBeforeRemoval: Boolean = false
    ): ActionInputRoutingResult {
        if (owner.level().isClientSide) {
            return ActionInputRoutingResult(ActionInputRoutingDecision.REJECTED, "server_only")
        }
        // The size is checked before normalizing, and normalizing can only shrink the map. A
        // payload of 65 fields that includes one blank key is therefore rejected here, even though
        // it would hold 64 fields after normalizing.
        if (payload.fields.size > ActionEventPayload.MAX_FIELDS) {
            return ActionInputRoutingResult(ActionInputRoutingDecision.REJECTED, "event_fields_too_many")
        }

        val normalized = payload.normalized()
        normalized.validationError()?.let { error ->
            return ActionInputRoutingResult(ActionInputRoutingDecision.REJECTED, error)
        }

        // The already normalized id is normalized again, and that single value then serves as the
        // action id, the candidate lookup key, the trace label and the currentEvent id.
        val eventId = ActionRouteEventCatalog.normalize(normalized.eventId)
        return ActionRouteDispatcher.dispatch(
            owner = owner,
            actionId = eventId,
            candidates = ActionRouteRuntime.eventCandidates(eventId, EntityAssetPack.current(owner)),
            buttonOverride = null,
            traceLabel = "event-route:$eventId",
            currentEvent = normalized.copy(eventId = eventId),
            forceRetrigger = forceRetrigger,
            syncBeforePlayback = syncBeforePlayback,
            broadcastBeforeRemoval = broadcastBeforeRemoval
        )
    }
}
