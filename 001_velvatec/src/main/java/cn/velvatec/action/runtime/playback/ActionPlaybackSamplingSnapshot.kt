/*
 * Bundles an instance snapshot with the asset, animation sequence and model index it is sampled
 * against, so they travel as one value.
 */
package cn.velvatec.action.runtime.playback

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.runtime.timeline.ActionAnimationSequence
import cn.velvatec.model.ModelIndex

data class ActionPlaybackSamplingSnapshot(
    val instance: ActionPlaybackInstanceSnapshot,
    val asset: ActionAsset,
    val animationSequence: ActionAnimationSequence,
    val modelIndex: ModelIndex
)
