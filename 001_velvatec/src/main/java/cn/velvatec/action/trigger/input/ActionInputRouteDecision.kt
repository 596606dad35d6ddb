/*
 * Records the route an input tag resolved to, with its sequence and source window.
 */
package cn.velvatec.action.trigger.input

import java.util.UUID

internal data class ActionInputRouteDecision(
    val inputTag: String,
    val inputSequence: Long,
    val sourceWindowId: UUID,
    val route: ActionInputRouteConfig
)
