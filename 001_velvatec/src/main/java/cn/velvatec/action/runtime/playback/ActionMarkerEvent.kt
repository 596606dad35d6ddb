package cn.velvatec.action.runtime.playback

import cn.velvatec.action.asset.ActionMarker

/**
 * Playback passed a marker at the marker's time within a cycle.
 */
data class ActionMarkerEvent(
    val marker: ActionMarker,
    override val time: Double,
    override val cycle: Long,
) : ActionRuntimeEvent
