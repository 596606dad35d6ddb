/*
 * Layout of one custom payload row; bottom comes from the actions rectangle.
 */
package cn.velvatec.ui.animation_editor
import cn.velvatec.ui.animation_editor.Rect

data class CustomPayloadFieldRow(
	val fieldName: String?,
	val keyRect: Rect?,
	val valueRect: Rect?,
	val actionsRect: Rect,
) {
	val bottom: Int
		get() = actionsRect.bottom
}
