/*
 * Groups a model index, navigator tab and request id into one immutable value.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.model.ModelIndex

internal data class AnimationEditorPendingModelSwitch(
    val modelIndex: ModelIndex,
    val navigatorTab: String,
    val requestId: Long
)
