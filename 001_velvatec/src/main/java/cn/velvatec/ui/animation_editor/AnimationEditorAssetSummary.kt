package cn.velvatec.ui.animation_editor

import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.model.ModelIndex

/**
 * What the inspector shows about one animation asset: its name, model, length and loop mode, how
 * many bone and curve tracks, notifies, notify states and sync markers it has, its timeline rows
 * and keys, and its script lines and managed notify names.
 */
internal data class AnimationEditorAssetSummary(
    val animationName: String,
    val modelIndex: ModelIndex,
    val length: Float,
    val loop: AnimationLoop,
    val boneCount: Int,
    val curveCount: Int,
    val timelineKeyCount: Int,
    val notifyCount: Int,
    val notifyStateCount: Int,
    val syncMarkerCount: Int,
    val managedNotifyNameCount: Int,
    val scriptKeyCount: Int,
    val trackCount: Int,
)
