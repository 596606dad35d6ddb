/*
 * Bundles the sync group name, playback role and leader-join position override as one value.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance

internal data class EffectiveSyncGroupBinding(
    val groupName: String,
    val role: AnimationPlaybackInstance.SyncRole,
    val overridePositionWhenJoiningAsLeader: Boolean
)
