package cn.velvatec.ui.animation_editor

/** A notify state's drawn body and its two resize handles; startX and endX are unclamped. */
data class NotifyStateNodeGeometry(
    val rect: Rect,
    val leftHandle: Rect,
    val rightHandle: Rect,
    val leftHandleVisible: Boolean,
    val rightHandleVisible: Boolean,
    val startX: Int,
    val endX: Int,
)
