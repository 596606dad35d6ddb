/*
 * Carries the pack, action, slot, starting section and optional event payload for one route
 * submission.
 */
package cn.velvatec.action.graph.nodes

import cn.velvatec.action.trigger.event.ActionEventPayload

internal data class ActionRouteSubmissionTarget(
  val packId: String,
  val actionId: String,
  val slotId: String,
  val startingSectionName: String,
  val eventPayload: ActionEventPayload? = null
)
