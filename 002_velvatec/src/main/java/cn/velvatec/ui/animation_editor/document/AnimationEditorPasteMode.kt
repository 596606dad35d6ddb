/*
 * Lists three paste modes; the enum itself holds no behavior.
 */
package cn.velvatec.ui.animation_editor.document

enum class AnimationEditorPasteMode {
    RELATIVE_TO_CURSOR,
    ABSOLUTE_TIME,
    ORIGINAL_TIME
}
