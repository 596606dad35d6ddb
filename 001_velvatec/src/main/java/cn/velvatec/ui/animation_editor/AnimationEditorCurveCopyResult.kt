/*
 * Lists the outcomes of copying a curve: copied, or one named reason it was not.
 */
package cn.velvatec.ui.animation_editor

internal enum class AnimationEditorCurveCopyResult {
    COPIED,
    SOURCE_UNSUPPORTED,
    TARGET_MISSING,
    TARGET_UNCHANGED,
    TARGET_ALREADY_HAS_CURVE
}
