/*
 * Describes one route from an input tag or event id to a target action, with priority and
 * retrigger flags. normalized() trims fields, clears whichever trigger field the source does not
 * use and clamps priority. signature() joins the trigger and target fields with pipes, leaving out
 * id, enabled, priority and allowRetrigger.
 */
package cn.velvatec.action.trigger.route

import cn.velvatec.action.trigger.event.ActionRouteEventCatalog
import cn.velvatec.tags.asset.GameplayTagNameRules
import cn.velvatec.tags.registry.GameplayTagRegistry
import java.util.UUID

data class ActionRouteBinding(
  val id: String = UUID.randomUUID().toString(),
  val enabled: Boolean = false,
  val triggerSource: ActionRouteTriggerSource = ActionRouteTriggerSource.INPUT,
  val inputTag: String = "",
  val eventId: String = "",
  val targetPack: String = "default",
  val targetAction: String = "",
  val targetSlot: String = "",
  val startingSection: String = "",
  val priority: Int = 0,
  val allowRetrigger: Boolean = false,
) {
  fun normalized(): ActionRouteBinding = copy(
    id = id.trim(),
    inputTag = if (triggerSource == ActionRouteTriggerSource.INPUT) GameplayTagNameRules.clean(inputTag) else "",
    // Event routes without an event id fall back to the raw input tag.
    eventId = if (triggerSource == ActionRouteTriggerSource.EVENT) {
      ActionRouteEventCatalog.normalize(eventId.ifBlank { inputTag })
    } else {
      ""
    },
    targetPack = targetPack.trim().ifEmpty { "default" },
    targetAction = targetAction.trim(),
    targetSlot = targetSlot.trim(),
    startingSection = startingSection.trim(),
    priority = priority.coerceIn(MIN_PRIORITY, MAX_PRIORITY),
  )

  /**
   * Resets startingSection to empty, and stores packId and actionId untrimmed.
   */
  fun retargetAction(packId: String, actionId: String): ActionRouteBinding = copy(
    targetPack = packId,
    targetAction = actionId,
    startingSection = "",
  )

  fun signature(): String = listOf(
    triggerSource.name,
    if (triggerSource == ActionRouteTriggerSource.INPUT) {
      // Input tags go through the registry and event ids go through the catalog before joining, so
      // the key uses those processed values rather than the raw text.
      GameplayTagRegistry.resolve(inputTag)
    } else {
      ActionRouteEventCatalog.normalize(eventId)
    },
    targetPack,
    targetAction,
    targetSlot,
    startingSection,
  ).joinToString("|")

  companion object {
    const val MIN_PRIORITY = -1000
    const val MAX_PRIORITY = 1000
  }
}
