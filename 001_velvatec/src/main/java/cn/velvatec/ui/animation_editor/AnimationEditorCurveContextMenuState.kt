/*
 * Carries the flags the curve context menu is built from. The nullable pasteDisabled string is one
 * of them, and canRemoveCurve defaults to hasCurve.
 */
package cn.velvatec.ui.animation_editor

data class AnimationEditorCurveContextMenuState(
    val hasCurve: Boolean,
    val hasKeys: Boolean,
    val hasSelectedKey: Boolean,
    val pasteDisabled: String?,
    val actionOpen: Boolean = false,
    val selectedBone: String? = null,
    val canCopyCurveToBone: Boolean = false,
    val canRemoveCurve: Boolean = hasCurve
)
