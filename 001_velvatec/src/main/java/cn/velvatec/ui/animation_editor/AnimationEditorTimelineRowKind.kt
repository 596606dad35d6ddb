/*
 * Enumerates the four kinds a timeline row can be.
 */
package cn.velvatec.ui.animation_editor

enum class AnimationEditorTimelineRowKind {
    ROOT,
    ACTION_ANIMATION_SEGMENT,
    NOTIFY_TRACK,
    CURVE
}
