/*
 * Holds the pure decision rules ActionInputRouter uses; both functions take plain booleans and
 * read no game state.
 */
@file:JvmName("ActionInputRouterKt")

package cn.velvatec.action.trigger.input

/**
 * Checks the blockers in a fixed order and reports the first; for example, local state plus a
 * pending target gives local_action_state. PREDICT comes only when all four flags are false.
 */
internal fun resolveActionInputPredictionAdvice(
    hasLocalActionState: Boolean,
    hasPendingTarget: Boolean,
    requiresAuthoritativeTags: Boolean,
    hasAdditionalSchedulerRules: Boolean
): ActionInputPredictionAdvice = if (hasLocalActionState) {
    ActionInputPredictionAdvice(ActionInputPredictionMode.WAIT_FOR_SERVER, "local_action_state")
} else if (hasPendingTarget) {
    ActionInputPredictionAdvice(ActionInputPredictionMode.WAIT_FOR_SERVER, "pending_target")
} else if (requiresAuthoritativeTags) {
    ActionInputPredictionAdvice(ActionInputPredictionMode.WAIT_FOR_SERVER, "tag_state_required")
} else if (hasAdditionalSchedulerRules) {
    ActionInputPredictionAdvice(ActionInputPredictionMode.WAIT_FOR_SERVER, "additional_scheduler_rules")
} else {
    ActionInputPredictionAdvice(ActionInputPredictionMode.PREDICT, "safe_idle_start")
}

/**
 * True when a server-runtime controller meets a server-side owner, or a client controller meets a
 * client owner.
 */
internal fun actionInputControllerMatchesSide(
    ownerClientSide: Boolean,
    controllerServerRuntime: Boolean
): Boolean = controllerServerRuntime != ownerClientSide
