/*
 * Holds one input route's target settings and derives the starting section it submits, chosen by
 * the route's target kind.
 */
package cn.velvatec.action.trigger.input

internal data class ActionInputRouteConfig(
    val inputTag: String,
    val target: ActionInputRouteTarget,
    val targetSection: String,
    val targetPack: String,
    val targetAction: String,
    val targetSlot: String,
    val startingSection: String,
    val priority: Int
) {
    /**
     * ACTION submits startingSection, EXTERNAL_SECTION submits targetSection, and INTERNAL_SECTION
     * submits an empty string.
     */
    val submittedStartingSection: String
        get() = when (target) {
            ActionInputRouteTarget.ACTION -> startingSection
            ActionInputRouteTarget.EXTERNAL_SECTION -> targetSection
            ActionInputRouteTarget.INTERNAL_SECTION -> ""
        }
}
