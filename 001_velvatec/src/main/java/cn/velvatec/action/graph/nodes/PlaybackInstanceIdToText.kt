package cn.velvatec.action.graph.nodes

import cn.velvatec.action.runtime.playback.PlaybackInstanceId

/**
 * Renders a playback instance id as text by calling toString on its wrapped value.
 */
private object PlaybackInstanceIdToText : (PlaybackInstanceId) -> CharSequence {
    override fun invoke(instanceId: PlaybackInstanceId): CharSequence = instanceId.value.toString()
}
