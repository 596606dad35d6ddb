package cn.velvatec.action.trigger.input

/**
 * How an input or event was routed: the decision and its reason, and, when something took it, the
 * route, the action and the playback request involved.
 */
data class ActionInputRoutingResult(
    val decision: ActionInputRoutingDecision,
    val reason: String,
    val routeId: String = "",
    val actionId: String = "",
    val requestId: String = "",
)
