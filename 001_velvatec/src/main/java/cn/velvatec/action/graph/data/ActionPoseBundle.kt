/*
 * Pairs an incoming active animation with a list of per-playback pose samples.
 */
package cn.velvatec.action.graph.data

import cn.velvatec.animation_graph.data.ActiveAnimationData

data class ActionPoseBundle(
    val incoming: ActiveAnimationData,
    val samples: List<ActionPoseSample>
)
