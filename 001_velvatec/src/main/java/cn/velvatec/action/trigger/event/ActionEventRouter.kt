/*
 * Turns a named event, an optional source entity UUID and string fields into a server-side route
 * dispatch for the owning entity. Every entry point funnels into handleInternal; the variants
 * differ only in the flags they pass. Client-side calls, oversized field maps and payloads that
 * fail validation are rejected before routing. Accepted events get a canonical id from
 * ActionRouteEventCatalog, which picks the candidate routes and tags the request sent to
 * ActionRouteDispatcher.
 */
package cn.velvatec.action.trigger.event

import cn.velvatec.action.trigger.input.ActionInputRoutingDecision
import cn.velvatec.action.trigger.input.ActionInputRoutingResult
import cn.velvatec.action.trigger.route.ActionRouteDispatcher
import cn.velvatec.action.trigger.route.ActionRouteRuntime
import java.util.UUID
import net.minecraft.world.entity.Entity

object ActionEventRouter {
    @JvmStatic
    fun handle(
        owner: Entity,
        eventId: String,
        sourceEntityUuid: UUID? = null,
        fields: Map<String, String> = emptyMap(),
    ): ActionInputRoutingResult {
        return handle(owner, ActionEventPayload(eventId, sourceEntityUuid, fields))
    }

    @JvmStatic
    fun handle(owner: Entity, payload: ActionEventPayload): ActionInputRoutingResult {
        return handleInternal(owner, payload, forceRetrigger = false)
    }

    /**
     * Same routing as handle, but asks the dispatcher to sync before playback; visible only within
     * the module.
     */
    internal fun handleResponsive(
        owner: Entity,
        eventId: String,
        sourceEntityUuid: UUID? = null,
        fields: Map<String, String> = emptyMap(),
    ): ActionInputRoutingResult {
        return handleInternal(
            owner = owner,
            payload = ActionEventPayload(eventId, sourceEntityUuid, fields),
            forceRetrigger = false,
            syncBeforePlayback = true,
        )
    }

    /**
     * Adds forceRetrigger and broadcastBeforeRemoval on top of the responsive flags; what they
     * change is decided inside ActionRouteDispatcher.
     */
    internal fun handleForced(
        owner: Entity,
        eventId: String,
        sourceEntityUuid: UUID? = null,
        fields: Map<String, String> = emptyMap(),
    ): ActionInputRoutingResult {
        return handleInternal(
            owner = owner,
            payload = ActionEventPayload(eventId, sourceEntityUuid, fields),
            forceRetrigger = true,
            syncBeforePlayback = true,
            broadcastBeforeRemoval = true,
        )
    }

    private fun handleInternal(
        owner: Entity,
        payload: ActionEventPayload,
        forceRetrigger: Boolean,
        syncBeforePlayback: Boolean = false,
        broadcastBeforeRemoval: Boolean = false,
    ): ActionInputRoutingResult {
        // Checked first, so a client call gets "server_only" even if its payload is also invalid.
        if (owner.level().isClientSide) {
            return ActionInputRoutingResult(ActionInputRoutingDecision.REJECTED, "server_only")
        }
        // Counted on the raw payload before normalized() runs: 64 fields pass, 65 are rejected.
        if (payload.fields.size > 64) {
            return ActionInputRoutingResult(ActionInputRoutingDecision.REJECTED, "event_fields_too_many")
        }
        val normalized = payload.normalized()
        normalized.validationError()?.let { reason ->
            return ActionInputRoutingResult(ActionInputRoutingDecision.REJECTED, reason)
        }
        // The catalog maps aliases to one id, used for the trigger tag, route lookup, request
        // prefix and forwarded payload alike; "Event.damaged" becomes "damage_applied" with prefix
        // "event-route:damage_applied".
        val normalizedEventId = ActionRouteEventCatalog.normalize(normalized.eventId)
        return ActionRouteDispatcher.dispatch(
            owner = owner,
            triggerTag = normalizedEventId,
            routes = ActionRouteRuntime.eventCandidates(normalizedEventId),
            requestIdentity = null,
            requestPrefix = "event-route:$normalizedEventId",
            eventPayload = normalized.copy(eventId = normalizedEventId),
            forceRetrigger = forceRetrigger,
            syncBeforePlayback = syncBeforePlayback,
            broadcastBeforeRemoval = broadcastBeforeRemoval,
        )
    }
}
