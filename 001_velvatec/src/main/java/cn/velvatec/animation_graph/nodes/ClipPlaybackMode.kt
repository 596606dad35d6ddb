package cn.velvatec.animation_graph.nodes

/** Whether a clip node plays its clip in a loop or once. */
enum class ClipPlaybackMode {
    LOOP,
    ONCE
}
