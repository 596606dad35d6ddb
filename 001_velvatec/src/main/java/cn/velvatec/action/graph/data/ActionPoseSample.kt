/*
 * Associates one node output with a playback instance ID string.
 */
package cn.velvatec.action.graph.data

import cn.velvatec.animation_graph.data.NodeOutput

data class ActionPoseSample(
    val playbackInstanceId: String,
    val output: NodeOutput
)
