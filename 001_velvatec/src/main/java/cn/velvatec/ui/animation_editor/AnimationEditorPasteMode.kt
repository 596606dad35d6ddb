/*
 * Enumerates the three paste modes the animation editor can choose between.
 */
package cn.velvatec.ui.animation_editor

enum class AnimationEditorPasteMode {
    RELATIVE_TO_CURSOR,
    ABSOLUTE_TIME,
    ORIGINAL_TIME
}
