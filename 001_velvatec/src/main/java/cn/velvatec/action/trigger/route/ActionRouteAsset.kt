/*
 * Stores a schema-versioned list of route bindings and normalizes them together, stamping the
 * current schema version whatever version was loaded and normalizing each binding.
 */
package cn.velvatec.action.trigger.route

data class ActionRouteAsset(
  val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
  val routes: List<ActionRouteBinding> = emptyList(),
) {
  fun normalized(): ActionRouteAsset = copy(
    schemaVersion = CURRENT_SCHEMA_VERSION,
    routes = routes.map { route -> route.normalized() },
  )

  /**
   * Collects distinct non-blank tags of INPUT routes in first-seen order.
   */
  fun referencedTags(): Set<String> = routes
    .asSequence()
    .filter { route -> route.triggerSource == ActionRouteTriggerSource.INPUT }
    .map { route -> route.inputTag }
    .filterTo(linkedSetOf()) { tag -> tag.isNotBlank() }

  companion object {
    const val CURRENT_SCHEMA_VERSION: Int = 3
  }
}
