/*
 * Holds one named field, its authoring type, an optional component index, and its screen
 * rectangle.
 */
package cn.velvatec.ui.animation_editor
import cn.velvatec.tools.common.authoring.AuthoringFieldType
import cn.velvatec.ui.animation_editor.Rect

internal data class TypedNotifyTextFieldBinding(
    val fieldName: String,
    val fieldType: AuthoringFieldType,
    val componentIndex: Int?,
    val rect: Rect
)
