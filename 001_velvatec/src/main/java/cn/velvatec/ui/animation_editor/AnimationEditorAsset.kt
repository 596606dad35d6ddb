/*
 * Read-only value pairing a model index with a named animation clip and its source file list.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.model.ModelIndex

internal data class AnimationEditorAsset(
    val modelIndex: ModelIndex,
    val animationName: String,
    val animation: AnimationClip,
    val sourceFiles: List<String>,
)
