/*
 * Lists three playback states; the enum carries no data or behavior.
 */
package cn.velvatec.ui.animation_editor.document

enum class AnimationEditorPlaybackMode {
    STOPPED,
    FORWARD,
    REVERSE
}
