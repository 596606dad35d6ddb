/*
 * Mutable per-entity tick count and whether the request ran.
 */
package cn.velvatec.action.trigger.event

data class DeathActionHoldState(
    val requestId: String,
    var elapsedTicks: Int = 0,
    var observedActive: Boolean = false,
)
