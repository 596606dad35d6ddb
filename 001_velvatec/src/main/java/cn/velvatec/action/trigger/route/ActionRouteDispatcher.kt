/*
 * Sends a trigger to the first route whose action passes every check and is accepted by a slot
 * playback queue. The dispatcher first gathers the owner's animation controllers on the current
 * logical side. It then walks the routes in list order, and each rejected candidate overwrites a
 * shared reason string. Routing stops at the first accepted submission, which can push the request
 * to clients before it returns ACTION_SUBMITTED. Every outcome for a candidate goes to a trace
 * log.
 */
package cn.velvatec.action.trigger.route

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.runtime.playback.ActionDispatchOperation
import cn.velvatec.action.runtime.playback.ActionDispatchPhase
import cn.velvatec.action.runtime.playback.ActionDispatchRequest
import cn.velvatec.action.runtime.playback.ActionPlaybackManager
import cn.velvatec.action.runtime.playback.ActionScheduler
import cn.velvatec.action.runtime.playback.ActionSlotPlaybackRequestIdentity
import cn.velvatec.action.runtime.playback.ActionSlotPlaybackRequests
import cn.velvatec.action.runtime.sync.ActionSlotPlaybackRequestSyncPayload
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.action.trigger.event.ActionEventPayload
import cn.velvatec.action.trigger.input.ActionInputRoutingDecision
import cn.velvatec.action.trigger.input.ActionInputRoutingResult
import cn.velvatec.action.trigger.input.actionInputControllerMatchesSide
import cn.velvatec.animation_graph.integration.GraphAnimationController
import cn.velvatec.animation_graph.integration.GraphAnimationControllerRegistry
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import com.mojang.logging.LogUtils
import net.minecraft.world.entity.Entity

object ActionRouteDispatcher {
    private val logger = LogUtils.getLogger()

    fun dispatch(
        owner: Entity,
        triggerTag: String,
        routes: List<ActionRouteBinding>,
        requestIdentity: ActionSlotPlaybackRequestIdentity?,
        requestPrefix: String,
        eventPayload: ActionEventPayload? = null,
        forceRetrigger: Boolean = false,
        syncBeforePlayback: Boolean = false,
        broadcastBeforeRemoval: Boolean = false,
    ): ActionInputRoutingResult {
        // An empty route list returns NO_ROUTE before any controller lookup, so callers can tell
        // it apart from a rejection.
        if (routes.isEmpty()) {
            return ActionInputRoutingResult(ActionInputRoutingDecision.NO_ROUTE, "route_not_found")
        }
        val controllers = controllersFor(owner)
        if (controllers.isEmpty()) {
            return ActionInputRoutingResult(ActionInputRoutingDecision.REJECTED, "controller_unavailable")
        }
        // Each failed candidate overwrites this value, so a dispatch that fails completely reports
        // the reason from the last route it tried.
        var lastReason = "no_candidate_accepted"
        routes.forEach { route ->
            val loaded = loadTarget(route)
            // A load failure uses the exception message as its reason, or "action_load_failed"
            // when that message is null or blank.
            val action = loaded.getOrElse { error ->
                lastReason = error.message.orEmpty().ifBlank { "action_load_failed" }
                logCandidate(owner, triggerTag, route, "reject", lastReason)
                return@forEach
            }
            // Only controllers whose current model matches the action's model binding take part
            // from here on, and a controller with no model never matches.
            val modelMatchedControllers = controllers.filter { controller ->
                actionModelMatchesController(action.model, controller.animatable.modelController.model?.index)
            }
            if (modelMatchedControllers.isEmpty()) {
                lastReason = "model_mismatch"
                logCandidate(owner, triggerTag, route, "reject", lastReason)
                return@forEach
            }
            // A route is blocked when neither forceRetrigger nor the route allows retrigger and
            // the same pack and action is already active on the owner or pending on any matching
            // controller. If either flag is set, both lookups are skipped.
            val retriggerBlocked = !forceRetrigger && !route.allowRetrigger &&
                (ActionPlaybackManager.isActionActive(owner, route.targetPack, action.id) ||
                    modelMatchedControllers.any { controller ->
                        ActionSlotPlaybackRequests.hasPendingAction(
                            controller,
                            route.targetPack,
                            action.id
                        )
                    })
            if (retriggerBlocked) {
                lastReason = "retrigger_blocked"
                logCandidate(owner, triggerTag, route, "reject", lastReason)
                return@forEach
            }
            val effectiveSlotId = route.targetSlot
            if (effectiveSlotId.isBlank()) {
                lastReason = "slot_id_empty"
                logCandidate(owner, triggerTag, route, "reject", lastReason)
                return@forEach
            }
            // A caller-supplied identity is shared by every route. Without one, each route that
            // reaches this point allocates its own identity keyed "prefix:routeId", for example
            // "input:jump" for prefix "input" and route "jump".
            val effectiveIdentity = requestIdentity
                ?: ActionSlotPlaybackRequests.allocateRequestIdentity("$requestPrefix:${route.id}")
            // The scheduler sees the request as authoritative only on the server side. Its
            // rejection reason becomes the candidate's reason.
            val scheduleDecision = ActionScheduler.evaluate(
                ActionDispatchRequest(
                    operation = ActionDispatchOperation.ACTION_START,
                    phase = ActionDispatchPhase.REQUEST,
                    owner = owner,
                    slotId = effectiveSlotId,
                    packId = route.targetPack,
                    actionId = route.targetAction,
                    targetSectionName = route.startingSection,
                    requestId = effectiveIdentity.requestId,
                    requestSequence = effectiveIdentity.sequence,
                    authoritative = !owner.level().isClientSide,
                    tagRules = action.tagRules
                )
            )
            if (!scheduleDecision.accepted) {
                lastReason = scheduleDecision.reason
                logCandidate(owner, triggerTag, route, "reject", lastReason)
                return@forEach
            }
            // Controllers are tried in the sorted order from controllersFor. All of them get the
            // same identity and the same retrigger flag, and the first success returns from
            // dispatch at once.
            for (controller in modelMatchedControllers) {
                val submission = ActionSlotPlaybackRequests.submit(
                    controller,
                    route.targetAction,
                    route.targetPack,
                    effectiveSlotId,
                    route.startingSection,
                    effectiveIdentity,
                    !forceRetrigger && !route.allowRetrigger,
                    eventPayload,
                    syncBeforePlayback
                )
                if (submission.success) {
                    // Only the server sends the sync payload, and only when syncBeforePlayback is
                    // set. If the submission has no request object, nothing is sent.
                    if (syncBeforePlayback && !owner.level().isClientSide) {
                        submission.request?.let { request ->
                            ActionSlotPlaybackRequestSyncPayload.send(owner, request, broadcastBeforeRemoval)
                        }
                    }
                    logCandidate(owner, triggerTag, route, "submitted", "accepted")
                    return ActionInputRoutingResult(
                        decision = ActionInputRoutingDecision.ACTION_SUBMITTED,
                        reason = "accepted",
                        routeId = route.id,
                        actionId = route.targetAction,
                        requestId = submission.requestId.orEmpty()
                    )
                }
                // When every controller rejects, the reason from the last one is kept and the loop
                // moves on to the next route.
                lastReason = submission.failureReason.orEmpty().ifBlank { "submission_rejected" }
            }
            logCandidate(owner, triggerTag, route, "reject", lastReason)
        }
        // This is reached only when no route led to a successful submission.
        return ActionInputRoutingResult(ActionInputRoutingDecision.REJECTED, lastReason)
    }

    /**
     * A missing asset (a null read) becomes an "action_not_found" error, and storage failures are
     * rethrown by getOrThrow. runCatching turns both into a failed Result, whose message dispatch
     * uses as the reason.
     */
    private fun loadTarget(route: ActionRouteBinding): Result<ActionAsset> {
        return runCatching {
            ActionAssetStorage(route.targetPack)
                .readOfficial(route.targetAction)
                .getOrThrow()
                ?: throw IllegalArgumentException("action_not_found")
        }
    }

    /**
     * Keeps controllers on the same logical side whose animatable is the owner by reference. They
     * are sorted by graph definition id text, and a controller without a graph sorts as "null".
     */
    private fun controllersFor(owner: Entity): List<GraphAnimationController> {
        return GraphAnimationControllerRegistry.all
            .asSequence()
            .filter { controller -> actionInputControllerMatchesSide(owner.level().isClientSide, controller.isServerRuntime()) }
            .filter { controller -> controller.animatable.animatable === owner }
            .sortedBy { controller -> controller.graphInstance?.definition?.id.toString() }
            .toList()
    }

    private fun logCandidate(
        owner: Entity,
        triggerTag: String,
        route: ActionRouteBinding,
        decision: String,
        reason: String,
    ) {
        // Both switches must be on, so the trace arguments are not formatted in normal runs.
        if (DbeRuntimeDiagnostics.actionTraceEnabled() && logger.isDebugEnabled) {
            logger.debug(
                "[ActionInputTrace] stage=action_route entity={} trigger={} source={} route={} target_pack={} target_action={} priority={} decision={} reason={}",
                owner.stringUUID,
                triggerTag,
                route.triggerSource.name.lowercase(),
                route.id,
                route.targetPack,
                route.targetAction,
                route.priority,
                decision,
                reason
            )
        }
    }
}
