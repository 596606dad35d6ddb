/*
 * One catalog event: canonical id, shown label, and blueprint sendability.
 */
package cn.velvatec.action.trigger.event

data class ActionRouteEventDefinition(
    val id: String,
    val displayName: String,
    val canSendFromBlueprint: Boolean = false,
)
