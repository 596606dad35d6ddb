package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.ActiveAnimationData
import cn.velvatec.animation_graph.data.NodeOutput

/**
 * Null output or one carrying a contribution weight yields no playback data.
 */
private fun NodeOutput?.mixerPlaybackData(): ActiveAnimationData? {
    val output = this ?: return null
    if (output.contributionWeight != null) {
        return null
    }
    return ActiveAnimationData.fromAny(output.anyValue)
}
