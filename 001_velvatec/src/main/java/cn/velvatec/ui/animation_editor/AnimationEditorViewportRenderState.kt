/*
 * Immutable snapshot of viewport settings: overlay toggles, projection and view angles, curve and
 * notify data, scrub time against animation length, status text with its border color, and
 * formatting callbacks.
 */
package cn.velvatec.ui.animation_editor

data class AnimationEditorViewportRenderState(
    val showMesh: Boolean,
    val showBounds: Boolean,
    val showBones: Boolean,
    val showCurves: Boolean,
    val showNotifies: Boolean,
    val projection: AnimationEditorPreviewProjection,
    val viewYawRadians: Float,
    val viewPitchRadians: Float,
    val curveCount: Int,
    val activeNotifyNodes: List<AnimationEditorNotifyNode>,
    val scrubTime: Float,
    val animationLength: Float,
    val timeLabel: String,
    val statusMessage: String?,
    val statusBorderColor: Int,
    val frameLabelAt: (Float) -> String,
    val formatFloat: (Float) -> String,
)
