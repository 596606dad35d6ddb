package cn.velvatec.action.notifications.runtime

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionMarker
import java.util.UUID

/**
 * One run of a marker's graph when playback passes the marker: the action, the marker, the id of
 * this run, the animation time and the playback cycle.
 */
data class ActionMarkerGraphFrame(
    val action: ActionAsset,
    val marker: ActionMarker,
    val markerExecutionId: UUID,
    val animationTime: Double,
    val cycle: Long,
)
