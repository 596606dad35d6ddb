/*
 * Builds a submission target from an input route and passes it to the caller's submit callback,
 * returning that callback's result unchanged.
 */
package cn.velvatec.action.graph.nodes

import cn.velvatec.action.runtime.playback.ActionSlotPlaybackSubmission
import cn.velvatec.action.trigger.event.ActionEventPayload
import cn.velvatec.action.trigger.input.ActionInputRouteConfig
import cn.velvatec.action.trigger.input.ActionInputRouteTarget

internal fun submitActionInputRoute(
    route: ActionInputRouteConfig,
    fallbackSlotId: String,
    eventPayload: ActionEventPayload? = null,
    submit: (ActionRouteSubmissionTarget) -> ActionSlotPlaybackSubmission?
  ): ActionSlotPlaybackSubmission? {
    // Internal-section routes return null without ever calling submit.
    if (route.target == ActionInputRouteTarget.INTERNAL_SECTION) return null
    // A blank targetSlot, even one of only spaces, falls back to fallbackSlotId.
    return submit(
        ActionRouteSubmissionTarget(
          packId = route.targetPack,
          actionId = route.targetAction,
          slotId = route.targetSlot.ifBlank { fallbackSlotId },
          startingSectionName = route.submittedStartingSection,
          eventPayload = eventPayload
        )
    )
  }
