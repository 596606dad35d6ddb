package cn.velvatec.ui.animation_editor

import java.util.UUID

/** What drawing a notify node reads from the document: the selection, the view window and the labels. */
data class AnimationEditorNotifyNodeRenderState(
    val selectedNodeGuids: Set<UUID>,
    val viewStart: Float,
    val viewEnd: Float,
    val frameLabelAt: (Float) -> String,
    val formatFloat: (Float) -> String,
)
