/*
 * Enumerates three playback states: stopped, forward and reverse.
 */
package cn.velvatec.ui.animation_editor

enum class AnimationEditorPlaybackMode {
    STOPPED,
    FORWARD,
    REVERSE
}
