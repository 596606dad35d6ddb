/*
 * Enumerates seven node inspector fields: begin time and frame, track, trigger weight, duration
 * and payload.
 */
package cn.velvatec.ui.animation_editor

internal enum class AnimationEditorNodeInspectorField {
    BEGIN_TIME,
    BEGIN_FRAME,
    TRACK,
    TRIGGER_WEIGHT,
    DURATION_SECONDS,
    DURATION_FRAMES,
    PAYLOAD
}
