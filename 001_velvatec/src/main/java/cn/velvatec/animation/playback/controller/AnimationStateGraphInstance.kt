package cn.velvatec.animation.playback.controller

import cn.velvatec.animation_graph.integration.AnimationPlaybackConfig

/**
 * One playback slot of an [AnimationPlaybackController]: the state key it plays under ("" is the
 * root slot, other keys such as "righthand_action" are mixed slots), the instance it currently
 * plays, the configuration it was started with, and a generation that grows with every start so
 * a request can tell a newer animation in the same slot from the one it meant.
 */
class AnimationStateGraphInstance(
    var slotKey: String,
    var outputInstance: AnimationPlaybackInstance,
    var config: AnimationPlaybackConfig,
) {
    /**
     * Only meaningful against a generation read earlier from this same slot; starts at 0.
     */
    var generation: Long = 0L
}
