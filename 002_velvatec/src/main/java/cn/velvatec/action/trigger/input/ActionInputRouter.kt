/*
 * Decides how a client should treat a mapped input ahead of the server, and routes that input when
 * it is actually handled. predictionAdvice only reads state. It checks skill ownership of the tag,
 * then the route candidates from the entity's current asset pack, then this side's controllers for
 * the entity. The first usable candidate then decides the advice through
 * resolveActionInputPredictionAdvice. handle tries three consumers in a fixed order (an open
 * playback input window, the skill runtime, then the route dispatcher), and the first one that
 * accepts ends routing. Both paths obtain candidates the same way, from the tag and
 * EntityAssetPack.current(owner).
 */
package cn.velvatec.action.trigger.input

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.runtime.playback.ActionPlaybackManager
import cn.velvatec.action.runtime.playback.ActionScheduler
import cn.velvatec.action.runtime.playback.ActionSlotPlaybackRequestIdentity
import cn.velvatec.action.runtime.playback.ActionSlotPlaybackRequests
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.action.trigger.route.ActionRouteBinding
import cn.velvatec.action.trigger.route.ActionRouteDispatcher
import cn.velvatec.action.trigger.route.actionModelMatchesController
import cn.velvatec.action.trigger.route.ActionRouteRuntime
import cn.velvatec.animation_graph.integration.GraphAnimationController
import cn.velvatec.animation_graph.integration.GraphAnimationControllerRegistry
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.pack.EntityAssetPack
import net.minecraft.world.entity.Entity

object ActionInputRouter {
    /** Predict only route/controller/cache facts; never submit runtime requests. */
    fun predictionAdvice(
        owner: Entity,
        inputTag: String,
    ): ActionInputPredictionAdvice {
        // A skill bound to this tag outranks every route, matching handle, where
        // SkillRuntime.input runs before route dispatch.
        if (SkillRuntime.hasInput(owner, inputTag)) {
            return ActionInputPredictionAdvice(
                ActionInputPredictionMode.WAIT_FOR_SERVER,
                "skill_authoritative",
            )
        }
        val candidates = ActionRouteRuntime.candidates(inputTag, EntityAssetPack.current(owner))
        if (candidates.isEmpty()) {
            return ActionInputPredictionAdvice(
                ActionInputPredictionMode.WAIT_FOR_SERVER,
                "route_not_found",
            )
        }
        val controllers = owner.controllersFor()
        if (controllers.isEmpty()) {
            return ActionInputPredictionAdvice(
                ActionInputPredictionMode.WAIT_FOR_SERVER,
                "controller_unavailable",
            )
        }
        // This is true when the owner has any action instance playing at all; the same value is
        // reported for every candidate.
        val currentActionId = ActionPlaybackManager.actionInstanceIds(owner).isNotEmpty()
        // Candidates are tried in returned order. The first one with a non-blank slot, a loadable
        // target and at least one model-matching controller returns immediately, so later
        // candidates are never examined. If every candidate is skipped, control falls through to
        // the final wait-for-server result.
        candidates.forEach { route ->
            if (route.targetSlot.isBlank()) return@forEach
            // Any load failure, including a missing action, becomes null here and only skips this
            // route.
            val target = loadTarget(route).getOrNull() ?: return@forEach
            val selectedControllers = controllers.filter { controller ->
                actionModelMatchesController(target.model, controller.animatable.modelController.model?.index)
            }
            if (selectedControllers.isEmpty()) return@forEach
            // A queued request for this pack and action on any one of the matching controllers
            // counts as pending.
            val hasPendingRequest = selectedControllers.any { controller ->
                ActionSlotPlaybackRequests.hasPendingAction(controller, route.targetPack, target.id)
            }
            return resolveActionInputPredictionAdvice(
                hasLocalActionState = currentActionId,
                hasPendingTarget = hasPendingRequest,
                requiresAuthoritativeTags = !target.tagRules.execution.activation.isEmpty() ||
                    !target.tagRules.section(route.startingSection).isEmpty(),
                hasAdditionalSchedulerRules = ActionScheduler.hasAdditionalRules(),
            )
        }
        return ActionInputPredictionAdvice(
            ActionInputPredictionMode.WAIT_FOR_SERVER,
            "no_safe_candidate",
        )
    }

    /** Route one input exactly once: input window first, then skills, then action routes. */
    fun handle(
        owner: Entity,
        inputTag: String,
        clientSequence: Long,
        gameTick: Long,
        requestIdentity: ActionSlotPlaybackRequestIdentity? = null,
    ): ActionInputRoutingResult {
        // When an open input window on a playing action accepts the tag, the input is consumed
        // here, and skills and routes never see it.
        ActionPlaybackManager.acceptMappedInput(owner, inputTag, gameTick)?.let { acceptance ->
            return ActionInputRoutingResult(
                ActionInputRoutingDecision.WINDOW_CONSUMED,
                "action_input_window",
                actionId = acceptance.actionId,
            )
        }
        // A non-null skill result is returned unchanged and stops route dispatch.
        SkillRuntime.input(owner, inputTag)?.let { return it }
        return ActionRouteDispatcher.dispatch(
            owner,
            inputTag,
            ActionRouteRuntime.candidates(inputTag, EntityAssetPack.current(owner)),
            requestIdentity,
            "input-route:$clientSequence",
        )
    }

    /**
     * A storage failure rethrown by getOrThrow and a null official read both end up as a failed
     * Result.
     */
    private fun loadTarget(route: ActionRouteBinding): Result<ActionAsset> =
        runCatching {
            ActionAssetStorage(route.targetPack).readOfficial(route.targetAction).getOrThrow()
                ?: throw IllegalArgumentException("action_not_found")
        }

    /**
     * Select animation controllers on this entity's logical side that animate this entity.
     */
    private fun Entity.controllersFor(): List<GraphAnimationController> =
        GraphAnimationControllerRegistry.all
            .asSequence()
            .filter { controller ->
                actionInputControllerMatchesSide(level().isClientSide, controller.isServerRuntime())
            }
            .filter { controller ->
                controller.animatable.animatable === this
            }
            .sortedBy { controller -> controller.animatable.modelController.model?.index?.toString() }
            .toList()
}
