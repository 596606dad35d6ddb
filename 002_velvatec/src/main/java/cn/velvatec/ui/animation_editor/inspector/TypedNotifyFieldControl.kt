/*
 * Positions one schema field's control; componentRects defaults to just rect, and bottom to rect's
 * bottom edge.
 */
package cn.velvatec.ui.animation_editor
import cn.velvatec.tools.common.authoring.AuthoringFieldSchema
import cn.velvatec.ui.animation_editor.Rect

data class TypedNotifyFieldControl(
	val schema: AuthoringFieldSchema,
	val kind: TypedNotifyFieldControlKind,
	val labelY: Int,
	val rect: Rect,
	val componentRects: List<Rect> = listOf(rect),
	val bottom: Int = rect.bottom,
)
