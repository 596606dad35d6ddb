/*
 * Reduces a map entry of playback instance id to managed action instance to its key, the instance
 * id.
 */
package cn.velvatec.action.runtime.playback

import cn.velvatec.action.runtime.playback.ActionPlaybackManager.ManagedActionInstance

private object ActionLineageInstanceIdMapper : (Map.Entry<PlaybackInstanceId, ManagedActionInstance>) -> PlaybackInstanceId {
    override fun invoke(entry: Map.Entry<PlaybackInstanceId, ManagedActionInstance>): PlaybackInstanceId =
        entry.key
}
