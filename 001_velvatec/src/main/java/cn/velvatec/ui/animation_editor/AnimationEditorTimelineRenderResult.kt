/*
 * Holds a single row scroll value as an immutable data class with value equality.
 */
package cn.velvatec.ui.animation_editor

data class AnimationEditorTimelineRenderResult(val rowScroll: Int)
