/*
 * Data for a matched input offer; `kind` defaults to START when a direct route is given and BUFFER
 * otherwise.
 */
package cn.velvatec.action.trigger.input

import java.util.UUID

internal data class ActionInputOfferMatch(
    val resolvedTag: String,
    val priority: Int,
    val specificity: Int,
    val cacheSeconds: Double,
    val directRouteWindowId: UUID? = null,
    val directRoute: ActionInputRouteConfig? = null,
    val kind: ActionInputOfferKind = if (directRoute != null) ActionInputOfferKind.START else ActionInputOfferKind.BUFFER
)
