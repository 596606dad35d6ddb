package cn.velvatec.ui.animation_editor

/** Whether a click went to the open context menu, and the status text it left, if any. */
data class ContextMenuControllerClickResult(
    val consumed: Boolean,
    val status: String? = null,
)
