/*
 * Holds one rectangle per inspector node field, with start and duration each split into seconds
 * and frame inputs.
 */
package cn.velvatec.ui.animation_editor
import cn.velvatec.ui.animation_editor.Rect

data class InspectorNodeFieldLayout(
	val name: Rect,
	val startSeconds: Rect,
	val startFrame: Rect,
	val track: Rect,
	val durationSeconds: Rect,
	val durationFrame: Rect,
	val triggerWeight: Rect,
	val payload: Rect,
)
