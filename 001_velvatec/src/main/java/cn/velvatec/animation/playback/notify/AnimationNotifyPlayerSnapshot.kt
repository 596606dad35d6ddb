/*
 * Holds one player's state for notify dispatch as one immutable value: animation, loop mode, raw
 * and sampled time, play rate, trigger weight and threshold, notifies and optional context.
 */
package cn.velvatec.animation.playback.notify

import cn.velvatec.animation.asset.AnimationIndex
import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation_graph.integration.AnimationNotifyContext

/**
 * As a data class, equality and copy() cover every field; omitting the last three arguments gives
 * no owner instances and generateNotifies true.
 */
data class AnimationNotifyPlayerSnapshot(
    val playerKey: String,
    val source: AnimationNotifyDispatchSource,
    val animIndex: AnimationIndex,
    val animationLength: Float,
    val loop: AnimationLoop,
    val requestToken: String?,
    val rawTime: Float,
    val sampleTime: Float,
    val playRate: Float,
    val triggerWeight: Float,
    val triggerWeightThreshold: Float,
    val sampleSource: String?,
    val nodeId: String,
    val active: Boolean,
    val notifies: List<AnimationNotify>,
    val notifyContext: AnimationNotifyContext?,
    val publishedGameTime: Long,
    val ownerInstance: AnimationPlaybackInstance? = null,
    val syncOwnerInstance: AnimationPlaybackInstance? = null,
    val generateNotifies: Boolean = true
)
