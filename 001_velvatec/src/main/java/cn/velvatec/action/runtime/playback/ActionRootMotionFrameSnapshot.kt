package cn.velvatec.action.runtime.playback

import cn.velvatec.animation_graph.data.RootMotionData

/**
 * The root motion an instance resolved for its latest advance: the motion (a copy), how many
 * timeline ranges are pending, and the motion revision it belongs to, so a caller applies a
 * revision once.
 */
data class ActionRootMotionFrameSnapshot(
    val rootMotion: RootMotionData,
    val rangeCount: Int,
    val revision: Long,
)
