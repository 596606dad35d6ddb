/*
 * Records the time and track index where a notification window is dropped.
 */
package cn.velvatec.ui.animation_editor
data class NotificationWindowDrop(
    val time: Float,
    val trackIndex: Int,
)
