/*
 * Decides how a mapped input tag is handled for an entity. predictionAdvice tells the caller
 * whether to start locally or wait for the server. handle routes the input: it first offers the
 * tag to an open action input window and only dispatches through ActionRouteDispatcher when no
 * window accepts it. Both read route candidates from ActionRouteRuntime, and prediction also loads
 * each target asset and matches it against the owner's controllers.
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
import cn.velvatec.action.trigger.route.ActionRouteRuntime
import cn.velvatec.action.trigger.route.actionModelMatchesController
import cn.velvatec.animation_graph.integration.GraphAnimationController
import cn.velvatec.animation_graph.integration.GraphAnimationControllerRegistry
import net.minecraft.world.entity.Entity

internal object ActionInputRouter {
    /**
     * Returns WAIT_FOR_SERVER with a reason when there are no routes, no controllers or no usable
     * route; otherwise the first usable route alone decides the advice.
     */
    fun predictionAdvice(owner: Entity, inputTag: String): ActionInputPredictionAdvice {
        val routes = ActionRouteRuntime.candidates(inputTag)
        if (routes.isEmpty()) return ActionInputPredictionAdvice(
            ActionInputPredictionMode.WAIT_FOR_SERVER,
            "route_not_found"
        )
        val controllers = controllersFor(owner)
        if (controllers.isEmpty()) {
            return ActionInputPredictionAdvice(
                ActionInputPredictionMode.WAIT_FOR_SERVER,
                "controller_unavailable"
            )
        }
        // A running action instance on the owner forces waiting, whichever route matches.
        val hasLocalActionState = ActionPlaybackManager.actionInstanceIds(owner).isNotEmpty()
        for (route in routes) {
            // Routes without a target slot are never predicted.
            if (route.targetSlot.isBlank()) continue
            // A missing or unreadable asset skips this route instead of failing prediction.
            val target = loadTarget(route).getOrNull() ?: continue
            val targetControllers = controllers.filter { controller ->
                actionModelMatchesController(target.model, controller.animatable.modelController.model?.index)
            }
            if (targetControllers.isEmpty()) continue
            // Tags are needed when the asset has activation rules or rules for the route's
            // starting section. Later candidates are not consulted even if they would predict.
            return resolveActionInputPredictionAdvice(
                hasLocalActionState = hasLocalActionState,
                hasPendingTarget = targetControllers.any { controller ->
                    ActionSlotPlaybackRequests.hasPendingAction(
                        controller,
                        route.targetPack,
                        target.id
                    )
                },
                requiresAuthoritativeTags = target.tagRules.execution.activation.isNotEmpty() ||
                    target.tagRules.section(route.startingSection).isNotEmpty(),
                hasAdditionalSchedulerRules = ActionScheduler.hasAdditionalRules()
            )
        }
        return ActionInputPredictionAdvice(
            ActionInputPredictionMode.WAIT_FOR_SERVER,
            "no_safe_candidate"
        )
    }

    fun handle(
        owner: Entity,
        inputTag: String,
        clientSequence: Long,
        gameTick: Long,
        requestIdentity: ActionSlotPlaybackRequestIdentity? = null
    ): ActionInputRoutingResult {
        // An accepting window consumes the tag, so no route is dispatched for this input.
        ActionPlaybackManager.acceptMappedInput(owner, inputTag, gameTick)?.let { acceptance ->
            return ActionInputRoutingResult(
                ActionInputRoutingDecision.WINDOW_CONSUMED,
                "action_input_window",
                actionId = acceptance.actionId
            )
        }
        val routes = ActionRouteRuntime.candidates(inputTag)
        // The client sequence labels the dispatch; for example, sequence 42 gives input-route:42.
        return ActionRouteDispatcher.dispatch(
            owner,
            inputTag,
            routes,
            requestIdentity,
            "input-route:$clientSequence"
        )
    }

    /**
     * Read errors and a null asset (reported as action_not_found) both become a failed Result.
     */
    private fun loadTarget(route: ActionRouteBinding): Result<ActionAsset> =
        runCatching {
            ActionAssetStorage(route.targetPack).readOfficial(route.targetAction).getOrThrow()
                ?: throw IllegalArgumentException("action_not_found")
        }

    /**
     * Keeps controllers on the owner's side that animate this exact entity, sorted by graph
     * definition id text for a stable order; a missing id sorts as the string null.
     */
    private fun controllersFor(owner: Entity): List<GraphAnimationController> =
        GraphAnimationControllerRegistry.all.asSequence()
            .filter { controller ->
                actionInputControllerMatchesSide(owner.level().isClientSide, controller.isServerRuntime)
            }
            .filter { controller -> controller.animatable.animatable === owner }
            .sortedBy { controller -> controller.graphInstance?.definition?.id.toString() }
            .toList()
}
