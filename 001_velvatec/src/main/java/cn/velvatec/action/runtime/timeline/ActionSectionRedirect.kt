/*
 * A jump at boundaryTime from the source section to targetTime.
 */
package cn.velvatec.action.runtime.timeline

data class ActionSectionRedirect(
    val boundaryTime: Double,
    val targetTime: Double,
    val sourceName: String,
    val targetName: String,
)
