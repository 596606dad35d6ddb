/*
 * A section boundary, the time playback continues from, and whether it redirects or ends the
 * action.
 */
package cn.velvatec.action.runtime.timeline

data class ActionSectionTransition(
    val boundaryTime: Double,
    val targetTime: Double,
    val sourceName: String,
    val targetName: String,
    val redirected: Boolean,
    val endsAction: Boolean = false,
)
